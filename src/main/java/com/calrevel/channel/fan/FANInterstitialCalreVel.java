/*
 * Wraps the Facebook ads SDK interstitial as a GenericInterstitialAd. load() builds a fresh SDK
 * InterstitialAd for the configured ad unit, attaches a listener that turns each SDK callback into
 * the matching MatrixInterstitialAdListener call with this wrapper as the source, then starts the
 * request. show() displays the ad only after the SDK reports it loaded. Exceptions thrown inside
 * load() or show() are printed and swallowed, so a synchronous failure reaches no listener.
 */
package com.calrevel.channel.fan;

import android.content.Context;

import android.support.annotation.NonNull;

import com.calrevel.interstitial.GenericInterstitialAd;
import com.calrevel.interstitial.MatrixInterstitialAdListener;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;

public class FANInterstitialCalreVel extends GenericInterstitialAd {

    /**
     * Null until load() runs; each load() call replaces it, so getInterstitialAd() returns the
     * most recent request's SDK object.
     */
    private InterstitialAd interstitialAd;

    public FANInterstitialCalreVel(@NonNull Context context, @NonNull FANInterstitialOptions options, @NonNull MatrixInterstitialAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    @Override
    public void load() {
        try {
            // A new SDK instance per call, so calling load() twice leaves the earlier instance
            // with its own listener still attached.
            interstitialAd = new InterstitialAd(getContext(), getAdUnitId());
            interstitialAd.setAdListener(new AbstractAdListener() {

                @Override
                public void onAdClicked(Ad ad) {
                    super.onAdClicked(ad);
                    if (getListener() != null) {
                        getListener().onAdClicked(FANInterstitialCalreVel.this);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    super.onAdLoaded(ad);
                    if (getListener() != null) {
                        getListener().onAdLoaded(FANInterstitialCalreVel.this);
                    }
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    super.onError(ad, error);

                    if (getListener() != null) {
                        // Passes the inherited channel field so the receiver can tell which
                        // network failed, along with the SDK's own message and code.
                        getListener().onAdFailedToLoad(FANInterstitialCalreVel.this,
                                channel, error.getErrorMessage(), error.getErrorCode());
                    }
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    super.onInterstitialDismissed(ad);
                    if (getListener() != null) {
                        getListener().onAdDismissed(FANInterstitialCalreVel.this);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    super.onLoggingImpression(ad);
                    if (getListener() != null) {
                        getListener().onAdImpression(FANInterstitialCalreVel.this);
                    }
                }
            });
            interstitialAd.loadAd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void show() {
        try {
            // Calling show() before load(), or before the SDK has finished loading, does nothing
            // and raises no event.
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
