/*
 * Base for interstitial ads: subclasses implement load and show as separate steps, and report to a
 * MatrixInterstitialAdListener.
 */
package com.calrevel.interstitial;

import android.content.Context;

import com.calrevel.GenericAd;

public abstract class GenericInterstitialAd extends GenericAd<MatrixInterstitialAdListener> {
    protected GenericInterstitialAd(Context context, String adUnitId, boolean isEnabled, MatrixInterstitialAdListener listener) {
        super(context, adUnitId, isEnabled, listener);
    }

    public abstract void show();
}
