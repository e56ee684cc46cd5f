/*
 * Groups an encoder's timing fields and counters; the last-frame, last-key and last-stall times
 * start at -1, and the rest start at zero.
 */
package com.dorvito.screen.recorder.media.capture.encoder.screen;

public class EncoderTimingState {
    private long baseTimeUs = 0;
    private long lastFrameUs = -1;
    private int frameCount = 0;
    private long lastKeyUs = -1;
    private long totalDurationUs = 0;
    private int dropCount = 0;
    private long lastStallUs = -1;
    private int retryCount = 0;
}
