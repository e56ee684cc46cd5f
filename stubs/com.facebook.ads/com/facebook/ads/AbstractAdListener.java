/*
 * Stand-in for the Facebook Audience Network SDK: the registry serves it, but its runtime needs
 * play-services-basement, which no registry here serves. Only the members the app calls; every
 * request answers "no fill".
 */
package com.facebook.ads;

public abstract class AbstractAdListener implements InterstitialAdListener {
    @Override
    public void onError(Ad ad, AdError error) {
    }

    @Override
    public void onAdLoaded(Ad ad) {
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
    }
}
