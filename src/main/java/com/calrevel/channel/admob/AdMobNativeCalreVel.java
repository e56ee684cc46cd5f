/*
 * Adapts an AdMob unified native ad to GenericNativeAd in two forms. The loading form takes
 * options, builds an AdRequest with test devices, and in load requests one ad through an AdLoader.
 * It stores the result and forwards click, failure, impression and load events to getListener().
 * The wrapping form just holds an ad that has already loaded, with a null ad unit, enabled true
 * and a null listener; AdMobNativeManagerCalreVel uses it to wrap each ad of a batch.
 */
package com.calrevel.channel.admob;

import android.content.Context;

import android.support.annotation.NonNull;

import com.calrevel.nativead.GenericNativeAd;
import com.calrevel.nativead.MatrixNativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.Iterator;
import java.util.List;

public class AdMobNativeCalreVel extends GenericNativeAd {

    private UnifiedNativeAd nativeAd;
    private AdMobNativeOptions options;
    private AdRequest adRequest;

    /**
     * This is the loading form. It is protected, so outside code reaches it only through a
     * subclass or from inside this package.
     */
    protected AdMobNativeCalreVel(@NonNull Context context, @NonNull AdMobNativeOptions options, @NonNull MatrixNativeAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
        this.options = options;

        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        List deviceList = options.getDeviceList();
        // A null or empty device list skips this loop, and the request is still built below.
        if (deviceList != null && !deviceList.isEmpty()) {
            Iterator iterator = options.getDeviceList().iterator();

            while (iterator.hasNext()) {
                String device = (String) iterator.next();

                try {
                    // Each device is wrapped in its own try, so a rejected id does not stop the
                    // others.
                    requestBuilder.addTestDevice(device);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        this.adRequest = requestBuilder.build();
    }

    /**
     * No AdRequest is built in this form. It only carries the given ad, which getNativeAd returns.
     */
    public AdMobNativeCalreVel(@NonNull Context context, @NonNull UnifiedNativeAd nativeAd) {
        super(context, null, true, null);
        this.nativeAd = nativeAd;
    }

    /**
     * In the loading form, this stays null until onUnifiedNativeAdLoaded has fired.
     */
    public UnifiedNativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public void load() {
        try {
            // A new AdLoader is built on every call and not kept, so nothing stops a second load
            // while the first is still running.
            AdLoader adLoader = new AdLoader.Builder(getContext(), getAdUnitId())
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            if (getListener() != null) {
                                getListener().onAdClicked(AdMobNativeCalreVel.this);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (getListener() != null) {
                                // The tracking id is empty, and the channel is the inherited
                                // field.
                                getListener().onAdFailedToLoad(AdMobNativeCalreVel.this, channel, "", errorCode);
                            }
                        }

                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                            if (AdMobNativeCalreVel.this.getListener() != null) {
                                getListener().onAdImpression(AdMobNativeCalreVel.this);
                            }

                        }
                    })
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                            // The ad is stored before notifying, so a listener calling getNativeAd
                            // in onAdLoaded already sees it.
                            AdMobNativeCalreVel.this.nativeAd = ad;

                            if (AdMobNativeCalreVel.this.getListener() != null) {
                                AdMobNativeCalreVel.this.getListener().onAdLoaded(AdMobNativeCalreVel.this);
                            }

                        }
                    })
                    .build();

                adLoader.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
