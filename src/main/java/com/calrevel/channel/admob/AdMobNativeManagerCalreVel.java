/*
 * Requests a batch of native ads through one AdLoader, using the AdRequest prepared in the
 * constructor. The batch size comes from options and is stored in the inherited adNum. Each ad
 * that arrives is wrapped with AdMobNativeCalreVel's wrapping constructor, tagged with this
 * manager's channel, and added to the inherited nativeAdList. Click, impression and failure events
 * report the manager itself, not the single ad. A call to load while a batch is still in flight is
 * ignored.
 */
package com.calrevel.channel.admob;

import android.content.Context;

import android.support.annotation.NonNull;

import com.calrevel.nativeadmanager.GenericNativeManagerAd;
import com.calrevel.nativeadmanager.MatrixNativeAdManagerListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.Iterator;
import java.util.List;

/**
 * Loads adNum native ads in one batch. Each ad is wrapped in an AdMobNativeCalreVel and appended
 * to nativeAdList.
 */
public class AdMobNativeManagerCalreVel extends GenericNativeManagerAd<AdMobNativeCalreVel> {

    private AdMobNativeManagerOptions options;
    /**
     * Kept as a field so the in-flight check in load and the per-ad callback can both query
     * isLoading.
     */
    private AdLoader adLoader;
    private AdRequest adRequest;

    public AdMobNativeManagerCalreVel(@NonNull Context context, @NonNull AdMobNativeManagerOptions options, @NonNull MatrixNativeAdManagerListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
        // Must be set before load, because loadAds requests exactly this many ads.
        this.adNum = options.getAdNum();
        this.options = options;

        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        List deviceList = this.options.getDeviceList();
        // A null or empty list adds no test devices. Each add has its own try, so one bad id does
        // not skip the rest.
        if (deviceList != null && !deviceList.isEmpty()) {
            Iterator iterator = this.options.getDeviceList().iterator();

            while (iterator.hasNext()) {
                String device = (String) iterator.next();

                try {
                    requestBuilder.addTestDevice(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.adRequest = requestBuilder.build();
    }

    @Override
    public void load() {

        // If the previous batch is still loading, the call returns quietly with no callback.
        if (adLoader != null && adLoader.isLoading()) {
            return;
        }

        try {
            this.adLoader = (new AdLoader.Builder(getContext(), getAdUnitId()))
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            if (getListener() != null) {
                                getListener().onAdClicked(AdMobNativeManagerCalreVel.this);
                            }

                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (getListener() != null) {
                                // Failures report the manager with an empty tracking id, not any
                                // wrapped ad.
                                getListener().onAdFailedToLoad(AdMobNativeManagerCalreVel.this, channel, "", errorCode);
                            }
                        }

                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                            if (AdMobNativeManagerCalreVel.this.getListener() != null) {
                                getListener().onAdImpression(AdMobNativeManagerCalreVel.this);
                            }
                        }
                    })
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                            // The wrapper has no listener, so per-ad events come only through the
                            // manager's AdListener above.
                            AdMobNativeCalreVel admobNativeAd = new AdMobNativeCalreVel(AdMobNativeManagerCalreVel.this.getContext(), ad);
                            // The wrapping constructor sets no channel, so the manager's channel
                            // is copied onto each wrapper.
                            admobNativeAd.setChannel(AdMobNativeManagerCalreVel.this.channel);
                            // Example: with adNum 3 and three ads served, three callbacks each add
                            // one wrapper, and onAdLoaded fires only on the callback where
                            // isLoading has turned false.
                            nativeAdList.add(admobNativeAd);
                            // notify only once the whole batch has finished loading
                            if (!adLoader.isLoading() && getListener() != null) {
                                getListener().onAdLoaded(AdMobNativeManagerCalreVel.this);
                            }

                        }
                    })
                    .build();
            // adLoader is assigned before this call, so the callbacks above read the current
            // loader rather than null.
            adLoader.loadAds(adRequest, this.adNum);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
