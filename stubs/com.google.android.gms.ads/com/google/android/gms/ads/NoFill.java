/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads): the registry serves it (19.0.1 has these
 * classes), but its loadAd needs Google Play services and throws here. Only the members the app calls;
 * every request answers "no fill".
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Answers a load on the main thread, as the SDK does, with ERROR_CODE_NO_FILL.
 */
final class NoFill {
    private NoFill() {
    }

    static void answer(final AdListener listener, final Runnable done) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (done != null) {
                    done.run();
                }
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
