/*
 * Stub ad checks that report ads as disabled and unavailable: every boolean method returns false,
 * and the event and cache methods do nothing.
 */
package com.dorvito.screen.recorder.main.advertisement;

import android.content.Context;

import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;

public class AdNoop {
    public static void logEvent(String event) {
    }

    public static boolean isAdEnabled() {
        return false;
    }

    public static boolean isAdAvailable(Context applicationContext) {
        return false;
    }

    /**
     * A caller that gates display on canShowAd or canShowAdFor will therefore never show an ad.
     */
    public static boolean canShowAd(Context context, AdPlacement homeMainBottom) {
        return false;
    }

    public static boolean canShowAdFor(Context context, AdPlacement adPlacement, String adInfo) {
        return false;
    }

    public static void clearAdCache() {
    }

    public static void logAdError(String msg) {
    }

    private static boolean isAdSupported(Context context) {
        return false;
    }

    public static boolean isAdLoaded() {
        return false;
    }
}
