/*
 * Typed by the ad class, so each callback passes back the concrete ad kind, such as
 * GenericNativeAd.
 */
package com.calrevel.options;

import com.calrevel.Channel;
import com.calrevel.GenericAd;

/**
 * The callbacks every ad type reports: loaded, or failed with the channel, a message and the
 * network's error code.
 */
public interface GenericAdListener<A extends GenericAd> {
    void onAdLoaded(A ad);

    void onAdFailedToLoad(A ad, Channel channel, String errorMessage, int errorCode);
}
