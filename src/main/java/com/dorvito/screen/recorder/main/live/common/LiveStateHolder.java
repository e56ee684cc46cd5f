package com.dorvito.screen.recorder.main.live.common;

import android.arch.lifecycle.p;
import android.arch.lifecycle.q;

import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;

public class LiveStateHolder {

    /**
     * Single process-wide holder for the live state, shared by all callers.
     */
    private static p<LiveStreamer.State> stateLiveData = new p<>();

    static {
        // Runs once at class load, so STOPPED is handed over before any setState call.
        stateLiveData.b(LiveStreamer.State.STOPPED);
    }

    public static void setState(LiveStreamer.State state) {
        stateLiveData.b(state);
    }

    public static void addObserver(q<LiveStreamer.State> observer) {
        stateLiveData.a(observer);
    }

    public static void removeObserver(q<LiveStreamer.State> observer) {
        stateLiveData.b(observer);
    }

}
