package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

/**
 * Holds an optional detail whose broadcast may be null.
 */
public class Resource {

    public ResourceDetail detail;

    public static final class ResourceDetail {

        public Broadcast broadcast;

    }
}
