/*
 * Wraps an AdMob InterstitialAd behind the GenericInterstitialAd contract. The constructor adds
 * the option's test devices and builds one AdRequest, which every load reuses. Each load creates a
 * fresh InterstitialAd with a listener that forwards AdMob callbacks to getListener(), and show
 * displays the ad only after it has loaded.
 */
package com.calrevel.channel.admob;

import android.content.Context;

import android.support.annotation.NonNull;

import com.calrevel.interstitial.GenericInterstitialAd;
import com.calrevel.interstitial.MatrixInterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

public class AdMobInterstitialCalreVel extends GenericInterstitialAd {

    private InterstitialAd interstitialAd;

    private AdRequest adRequest;
    /**
     * Field initializers run before the constructor body, so this builder already exists when
     * addTestDevices gets it.
     */
    private AdRequest.Builder requestBuilder = new AdRequest.Builder();


    public AdMobInterstitialCalreVel(@NonNull Context context, @NonNull AdMobInterstitialOptions options, @NonNull MatrixInterstitialAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
        this.addTestDevices(options.getDeviceList(), requestBuilder);
        // Built once here, so test devices are fixed for the life of this object.
        adRequest = requestBuilder.build();
    }

    /**
     * A null or empty list leaves the builder unchanged. Each device is added in its own try, so
     * one rejected id does not skip the rest.
     */
    private void addTestDevices(@NonNull List<String> devices, AdRequest.Builder builder) {
        if (devices == null) {
            return;
        }
        if (devices.isEmpty()) {
            return;
        }
        for (String t : devices) {
            try {
                builder.addTestDevice(t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    @Override
    public void load() {
        try {
            // Each call drops the previous InterstitialAd, so getInterstitialAd returns whichever
            // one was created last.
            interstitialAd = new InterstitialAd(getContext());
            interstitialAd.setAdUnitId(getAdUnitId());
            interstitialAd.setAdListener(new InterstitialAdListener());

            interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        try {
            // Calling show before loading has finished does nothing and fires no callback.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class InterstitialAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            if (getListener() != null) {
                getListener().onAdDismissed(AdMobInterstitialCalreVel.this);
            }
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (getListener() != null) {
                // The tracking id is always passed as an empty string, and AdMob's error code goes
                // through unchanged.
                getListener().onAdFailedToLoad(AdMobInterstitialCalreVel.this, channel, "", errorCode);
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (getListener() != null) {
                getListener().onAdImpression(AdMobInterstitialCalreVel.this);
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (getListener() != null) {
                // leaving the application is reported as a click
                getListener().onAdClicked(AdMobInterstitialCalreVel.this);
            }
            super.onAdLeftApplication();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if (getListener() != null) {
                getListener().onAdLoaded(AdMobInterstitialCalreVel.this);
            }
        }
    }
}
