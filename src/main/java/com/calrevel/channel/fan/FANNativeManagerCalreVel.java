/*
 * Fetches a batch of native ads with the SDK's NativeAdsManager. load() creates a manager sized by
 * adNum and registers a listener before starting the request. On success each returned SDK ad is
 * wrapped through FANNativeCalreVel's wrapping constructor, tagged with this manager's channel and
 * added to the inherited nativeAdList, and the listener is told once for the whole batch. A
 * failure of the batch goes to onAdFailedToLoad with the channel.
 */
package com.calrevel.channel.fan;

import android.content.Context;

import android.support.annotation.NonNull;

import com.calrevel.nativeadmanager.GenericNativeManagerAd;
import com.calrevel.nativeadmanager.MatrixNativeAdManagerListener;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

/**
 * Requests adNum native ads in one call and exposes each one as a FANNativeCalreVel in
 * nativeAdList.
 */
public class FANNativeManagerCalreVel extends GenericNativeManagerAd<FANNativeCalreVel> {

    private NativeAdsManager adsManager;

    public FANNativeManagerCalreVel(@NonNull Context context, @NonNull FANNativeManagerOptions options, @NonNull MatrixNativeAdManagerListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
        // adNum is an inherited field; load() passes it to the SDK as the number of ads to
        // request.
        adNum = options.getAdNum();
    }

    @Override
    public void load() {
        adsManager = new NativeAdsManager(getContext(), getAdUnitId(), adNum);
        adsManager.setListener(new NativeAdsManager.Listener() {

            @Override
            public void onAdError(AdError error) {
                if (getListener() != null) {
                    getListener().onAdFailedToLoad(FANNativeManagerCalreVel.this,
                            channel, error.getErrorMessage(), error.getErrorCode());
                }
            }

            @Override
            public void onAdsLoaded() {

                // Runs getUniqueNativeAdCount() times, taking one ad from nextNativeAd() on each
                // pass, so the count of wrappers can differ from adNum.
                for (int i = 0; i < adsManager.getUniqueNativeAdCount(); i++) {
                    NativeAd ad = adsManager.nextNativeAd();
                    FANNativeCalreVel matrixAd = new FANNativeCalreVel(getContext(), ad);
                    // The wrapping constructor sets no channel, so it is copied here to keep later
                    // events attributed to this manager's channel.
                    matrixAd.setChannel(getChannel());
                    // nativeAdList is not cleared here, so a second successful load() appends to
                    // the wrappers from the first one.
                    nativeAdList.add(matrixAd);
                }

                if (getListener() != null) {
                    getListener().onAdLoaded(FANNativeManagerCalreVel.this);
                }
            }
        });

        adsManager.loadAds();
    }
}
