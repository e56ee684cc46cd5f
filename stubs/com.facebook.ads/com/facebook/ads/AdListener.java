/*
 * Stand-in for the Facebook Audience Network SDK: the registry serves it, but its runtime needs
 * play-services-basement, which no registry here serves. Only the members the app calls; every
 * request answers "no fill".
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
