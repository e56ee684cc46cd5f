/*
 * Native ad callbacks: load results plus click and impression, each passing the ad.
 */
package com.calrevel.nativead;

import com.calrevel.options.GenericAdListener;

public interface MatrixNativeAdListener extends GenericAdListener<GenericNativeAd> {
    void onAdClicked(GenericNativeAd ad);

    void onAdImpression(GenericNativeAd ad);
}
