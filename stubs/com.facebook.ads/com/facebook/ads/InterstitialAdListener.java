/*
 * Stand-in for the Facebook Audience Network SDK: the registry serves it, but its runtime needs
 * play-services-basement, which no registry here serves. Only the members the app calls; every
 * request answers "no fill".
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDismissed(Ad ad);
}
