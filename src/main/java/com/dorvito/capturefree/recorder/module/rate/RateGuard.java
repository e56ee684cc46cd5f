package com.dorvito.capturefree.recorder.module.rate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class RateGuard {

    /**
     * Always returns false whatever the context, so callers never see rating as blocked.
     */
    public synchronized static boolean isRateBlocked(Context context) {
        return false;
    }

    /**
     * Opens the rating prompt unless rating is blocked. True when the prompt was opened.
     */
    public synchronized static boolean tryShowRate(Context context) {
        if (isRateBlocked(context)) {
            return false;
        }
        Intent intent = new Intent(context, DuRateActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }
}
