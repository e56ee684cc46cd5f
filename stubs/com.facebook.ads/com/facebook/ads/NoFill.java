/*
 * Stand-in for the Facebook Audience Network SDK: the registry serves it, but its runtime needs
 * play-services-basement, which no registry here serves. Only the members the app calls; every
 * request answers "no fill".
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Answers a load on the main thread, as the SDK does, with AdError.NO_FILL.
 */
final class NoFill {
    private NoFill() {
    }

    static void answer(final Ad ad, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(ad, AdError.NO_FILL);
                }
            }
        });
    }
}
