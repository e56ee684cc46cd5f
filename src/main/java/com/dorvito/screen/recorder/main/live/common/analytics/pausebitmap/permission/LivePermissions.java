/*
 * Constant holder with one sample rate, 44100 Hz; the private constructor stops instances, so the
 * array is used only as a static.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.pausebitmap.permission;

/**
 * Audio settings that the live audio permission check opens its test source with.
 */
public final class LivePermissions {
    /** Sample rates tried in order; FLV carries AAC at 44.1 kHz, as LiveEncoder encodes it. */
    public static final int[] AUDIO_PERMISSIONS = {44100};

    private LivePermissions() {
    }
}
