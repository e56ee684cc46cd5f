/*
 * Loads a batch of native ads for one ad channel. createAd builds the channel's manager
 * implementation by class name and passes this object as its listener. Each load callback
 * therefore goes through the overrides here, which log an event and then forward it to the user's
 * listener. After a load, getNativeAdList wraps the channel's raw ads as MatrixNativeAd objects.
 */
package com.calrevel.nativeadmanager;

import android.content.Context;

import android.support.annotation.NonNull;

import com.calrevel.CalreVelLogger;
import com.calrevel.Channel;
import com.calrevel.MatrixAd;
import com.calrevel.nativead.GenericNativeAd;
import com.calrevel.nativead.MatrixNativeAd;
import com.calrevel.options.GenericOptions;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class MatrixNativeAdManager extends MatrixAd<GenericNativeManagerAd, MatrixNativeAdManagerListener> implements MatrixNativeAdManagerListener {

    private final String logTag = "MatrixNativeAdManager";

    /**
     * Passed to log to tag success, click, impression and error callbacks.
     */
    private final String successEventSuffix = "_success";
    private final String clickEventSuffix = "_click";
    private final String impressEventSuffix = "_impress";
    private final String errorEventSuffix = "_error";

    public static class Builder extends MatrixAd.Builder<MatrixNativeAdManager, MatrixNativeAdManager.Builder, MatrixNativeAdManagerListener> {

        public Builder(@NonNull Context context) {
            super(context);
        }

        @Override
        public MatrixNativeAdManager build() {
            return new MatrixNativeAdManager(this);
        }
    }

    private MatrixNativeAdManager(@NonNull MatrixNativeAdManager.Builder builder) {
        super(builder);
    }

    @Override
    protected GenericNativeManagerAd createAd() {
        try {
            // Both classes are loaded before the options check, so missing classes are logged even
            // for a channel that has no options.
            Class<?> clazz = context.getClassLoader().loadClass(channel.getNativeManagerClassName());
            Class optionsClass = context.getClassLoader().loadClass(channel.getNativeManagerOptionsClassName());
            // The implementation must declare a constructor taking Context, the channel's options
            // class and MatrixNativeAdManagerListener, in that order.
            Constructor<?> declaredConstructor = clazz.getDeclaredConstructor(Context.class, optionsClass, MatrixNativeAdManagerListener.class);

            if (!options.containsKey(channel)) {
                return null;
            }

            GenericOptions genericOptions = options.get(channel);
            if (genericOptions == null) {
                return null;
            }

            // Passing this as the listener makes the created ad report back to the callback
            // methods below.
            Object[] os = { context, genericOptions, this };

            // Allows non-public constructors to be invoked.
            if (!declaredConstructor.isAccessible()) {
                declaredConstructor.setAccessible(true);
            }

            return (GenericNativeManagerAd) declaredConstructor.newInstance(os);
        } catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
        return null;
    }

    @Override
    protected String getEventPrefix() {
        return channel.getNativeManagerEventPrefix();
    }

    /**
     * Builds a new list on each call, with one wrapper per raw ad, each given this manager's
     * context, channel and placement name. ad is used without a null check, so it must already
     * exist.
     */
    public List<MatrixNativeAd> getNativeAdList() {
        List<MatrixNativeAd> matrixNativeAdList = new ArrayList<>();

        for (int i = 0; i < ad.getNativeAdList().size(); i++) {
            GenericNativeAd genericNativeAd = (GenericNativeAd) ad.getNativeAdList().get(i);

            MatrixNativeAd matrixNativeAd = new MatrixNativeAd(getContext(), genericNativeAd, getChannel());
            matrixNativeAd.setAdPlacementName(getAdPlacementName());

            matrixNativeAdList.add(matrixNativeAd);
        }
        return matrixNativeAdList;
    }

    @Override
    protected String getType() {
        return "nm";
    }

    @Override
    public void onAdClicked(GenericNativeManagerAd ad) {
        log(clickEventSuffix);
        if (listener != null) {
            listener.onAdClicked(ad);
        }
    }

    @Override
    public void onAdFailedToLoad(GenericNativeManagerAd ad, Channel channel, String errorMessage, int errorCode) {
        log(errorEventSuffix, "errorMessage: " + errorMessage + " - errorCode: " + errorCode);

        // When dispatchChannel() returns true, load() starts again before the listener hears of
        // this failure.
        if (dispatchChannel()) {
            load();
        }

        if (listener != null) {
            listener.onAdFailedToLoad(ad, channel, errorMessage, errorCode);
        }
    }

    @Override
    public void onAdImpression(GenericNativeManagerAd ad) {
        log(impressEventSuffix);
        if (listener != null) {
            listener.onAdImpression(ad);
        }
    }

    @Override
    public void onAdLoaded(GenericNativeManagerAd ad) {
        // Set before the listener runs, so code in onAdLoaded already sees the ad as loaded.
        isAdLoaded = true;

        log(successEventSuffix);
        if (listener != null) {
            listener.onAdLoaded(ad);
        }
    }
}
