/*
 * Wraps the list of LiveStream entries from one response.
 */
package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

import java.util.List;

public class LiveStreamList {
    public List<LiveStream> items;
}
