/*
 * Wraps the list of LiveBroadcast entries from one response.
 */
package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

import java.util.List;

public class LiveBroadcastList {
    public List<LiveBroadcast> items;
}
