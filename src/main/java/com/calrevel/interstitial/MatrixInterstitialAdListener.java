/*
 * Interstitial callbacks: load results plus click, dismissal and impression, each passing the ad
 * concerned.
 */
package com.calrevel.interstitial;

import com.calrevel.options.GenericAdListener;

public interface MatrixInterstitialAdListener extends GenericAdListener<GenericInterstitialAd> {
    void onAdClicked(GenericInterstitialAd ad);

    void onAdDismissed(GenericInterstitialAd ad);

    void onAdImpression(GenericInterstitialAd ad);
}
