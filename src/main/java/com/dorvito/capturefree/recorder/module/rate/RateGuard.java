package com.dorvito.capturefree.recorder.module.rate;

import android.content.Context;

public class RateGuard {

    /**
     * Always returns false whatever the context, so callers never see rating as blocked.
     */
    public synchronized static boolean isRateBlocked(Context context) {
        return false;
    }
}
