/*
 * Identifies a channel owner by id and display name.
 */
package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

public class Owner {

    public String id;
    public String displayName;

}
