/*
 * Adapts a Facebook SDK NativeAd to GenericNativeAd, acting as the SDK listener itself and
 * forwarding click, load, error and impression events. It can be built from options and fetch its
 * own ad through load(), or wrap an ad that was already fetched elsewhere. A wrapped ad starts
 * with no listener, so its events go nowhere until one is set, as MatrixNativeAd's wrapping
 * constructor does with setListener.
 */
package com.calrevel.channel.fan;

import android.content.Context;

import android.support.annotation.NonNull;

import com.calrevel.nativead.GenericNativeAd;
import com.calrevel.nativead.MatrixNativeAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

public class FANNativeCalreVel extends GenericNativeAd implements NativeAdListener {

    private NativeAd nativeAd;

    public FANNativeCalreVel(@NonNull Context context, @NonNull FANNativeOptions options, @NonNull MatrixNativeAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
    }

    /**
     * Wrapping path: no ad unit id, enabled forced true and no listener, and the given ad reports
     * its events to this wrapper straight away.
     */
    public FANNativeCalreVel(@NonNull Context context, @NonNull NativeAd nativeAd) {
        super(context, null, true, null);
        this.nativeAd = nativeAd;
        this.nativeAd.setAdListener(this);
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public void load() {
        try {
            nativeAd = new NativeAd(getContext(), getAdUnitId());
            nativeAd.setAdListener(this);
            nativeAd.loadAd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (getListener() != null) {
            getListener().onAdClicked(FANNativeCalreVel.this);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Only callbacks for the current nativeAd are reported, so a late callback from an ad
        // replaced by a newer load() is ignored; unregisterView detaches any view earlier bound to
        // the SDK ad before the consumer binds one.
        if (nativeAd != null && ad == nativeAd) {
            nativeAd.unregisterView();
            if (getListener() != null) {
                getListener().onAdLoaded(FANNativeCalreVel.this);
            }
        }
    }

    @Override
    public void onError(Ad ad, AdError error) {
        if (getListener() != null) {
            getListener().onAdFailedToLoad(FANNativeCalreVel.this,
                    channel, error.getErrorMessage(), error.getErrorCode());
        }
    }

    /**
     * Media download completion produces no event for the listener.
     */
    @Override
    public void onMediaDownloaded(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        if (getListener() != null) {
            getListener().onAdImpression(FANNativeCalreVel.this);
        }
    }
}
