/*
 * Levels of stream network quality that LiveStreamer passes to its status listeners.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

public enum NetworkQuality {
    GOOD,
    BAD,
    NODATA,
}
