package com.dorvito.screen.recorder.media.imageprocessing;

/**
 * Thins out frames that come faster than the output frame rate (sped-up video).
 */
class FrameFilter {
    private final long intervalUs;
    private long lastTimeUs = -1;

    FrameFilter(int frameRate) {
        intervalUs = 1000000L / (frameRate > 0 ? frameRate : 30);
    }

    /** True when timeUs follows the last kept frame by less than one frame interval. */
    boolean shouldSkip(long timeUs) {
        return lastTimeUs >= 0 && timeUs - lastTimeUs < intervalUs;
    }

    void record(long timeUs) {
        lastTimeUs = timeUs;
    }
}
