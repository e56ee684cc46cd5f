/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads): the registry serves it (19.0.1 has these
 * classes), but its loadAd needs Google Play services and throws here. Only the members the app calls;
 * every request answers "no fill".
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
