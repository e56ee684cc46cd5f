/*
 * Fires a one-shot callback on the main thread five minutes after start; stop cancels anything
 * still pending.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.monitor;

import android.os.Handler;
import android.os.Looper;

import com.dorvito.screen.recorder.utils.Logger;

public class SubGuideTimer {

    private Handler handler;

    public SubGuideTimer() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void start(final GuideCallback callback) {
        // The delay is 5 * 60 * 1000 = 300000 ms. Each start queues its own Runnable, so calling
        // start twice fires the callback twice.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.log("subChecker", "sub guide checked");
                callback.onGuideDue();
            }
        }, 5 * 60 * 1000L);
    }

    public void stop() {
        // A null token removes every callback and message on this handler, which is private and
        // posted to only by start.
        handler.removeCallbacksAndMessages(null);
    }

    public interface GuideCallback {
        void onGuideDue();
    }
}
