/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads): the registry serves it (19.0.1 has these
 * classes), but its loadAd needs Google Play services and throws here. Only the members the app calls;
 * every request answers "no fill".
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Unlike the SDK, requests nothing and never checks that an ad unit id was set.
        NoFill.answer(adListener, null);
    }

    /** No ad is ever filled. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing: there is never a loaded ad. */
    public void show() {
    }
}
