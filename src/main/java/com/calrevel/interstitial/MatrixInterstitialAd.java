/*
 * Mediation front for interstitials: built through Builder, it turns the current channel into a
 * concrete ad by reflection in createAd(). That ad gets this object as its listener; each event is
 * logged with log() and then passed to the user's listener. On a load failure, dispatchChannel()
 * decides whether to call load() again. show() calls the channel ad's show method by reflection
 * and records that in adShowed, which reset() clears.
 */
package com.calrevel.interstitial;

import android.content.Context;
import android.util.Log;

import android.support.annotation.NonNull;

import com.calrevel.CalreVelLogger;
import com.calrevel.Channel;
import com.calrevel.MatrixAd;
import com.calrevel.options.GenericOptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class MatrixInterstitialAd extends MatrixAd<GenericInterstitialAd, MatrixInterstitialAdListener> implements MatrixInterstitialAdListener {

    private final String tag = "MatrixInterstitialAd";

    private boolean adShowed = false;

    /**
     * Blocks the no-argument path; instances come only from Builder.
     */
    private MatrixInterstitialAd() {
        throw new RuntimeException("Can not create MatrixInterstitialAd!");
    }

    private MatrixInterstitialAd(@NonNull Builder builder) {
        super(builder);
    }

    @Override
    protected GenericInterstitialAd createAd() {
        try {
            // Both classes and the constructor are looked up before the options check, so a
            // missing class is logged even when the channel has no options.
            Class<?> _interstitialClass = context.getClassLoader().
                    loadClass(channel.getInterstitialClassName());

            Class<?> _interstitialOptionsClass = context.getClassLoader().
                    loadClass(channel.getInterstitialOptionsClassName());

            Constructor<?> _interstitialConstructor = _interstitialClass
                    .getDeclaredConstructor(Context.class,
                            _interstitialOptionsClass,
                            MatrixInterstitialAdListener.class);

            // No options entry, or a null one, for the channel means no ad is created and null is
            // returned.
            if (!options.containsKey(channel))
                return null;

            GenericOptions _options = options.get(channel);
            if (_options == null)
                return null;

            Object[] parameters = new Object[3];
            parameters[0] = context;
            parameters[1] = _options;
            parameters[2] = this;

            // Lets the call succeed even when the channel class declares the constructor
            // non-public.
            if (!_interstitialConstructor.isAccessible())
                _interstitialConstructor.setAccessible(true);

            return (GenericInterstitialAd) _interstitialConstructor.newInstance(parameters);

        } catch (Exception ex) {
            CalreVelLogger.getInstance(context).log(ex);
        }

        return null;
    }

    @Override
    protected String getEventPrefix() {
        return channel.getInterstitialEventPrefix();
    }

    @Override
    protected String getType() {
        return "it";
    }

    public boolean isAdShowed() {
        return adShowed;
    }

    @Override
    public void onAdClicked(GenericInterstitialAd ad) {
        log("click");
        if (listener != null) {
            listener.onAdClicked(ad);
        }
    }

    @Override
    public void onAdDismissed(GenericInterstitialAd ad) {
        log("dismiss");
        if (listener != null) {
            listener.onAdDismissed(ad);
        }
    }

    @Override
    public void onAdFailedToLoad(GenericInterstitialAd ad, Channel channel, String errorMessage, int errorCode) {
        log("error", "errorMessage: " + errorMessage + " - errorCode: " + errorCode);

        if (listener != null) {
            listener.onAdFailedToLoad(ad, channel, errorMessage, errorCode);
        }

        // The user's listener sees the failure of every channel tried, each one before the next
        // load() attempt.
        if (dispatchChannel())
            load();
    }

    @Override
    public void onAdImpression(GenericInterstitialAd ad) {
        log("impress");
        if (listener != null) {
            listener.onAdImpression(ad);
        }
    }

    @Override
    public void onAdLoaded(GenericInterstitialAd ad) {

        // Set before the listener is notified, so code in onAdLoaded already sees the ad as
        // loaded.
        isAdLoaded = true;

        log("success");

        if (listener != null) {
            listener.onAdLoaded(ad);
        }
    }


    @Override
    public void reset() {
        super.reset();
        adShowed = false;
    }

    public void show() {

        if (ad == null)
            return;

        try {

            Class<?> clazz = ad.getClass();
            // getDeclaredMethod finds show only if the runtime class itself declares it;
            // FANInterstitialCalreVel does.
            Method method = clazz.getDeclaredMethod("show");
            method.invoke(ad);

            // Set once invoke returns, even if the channel ad's own show did nothing, as
            // FANInterstitialCalreVel.show() does when its ad is not loaded yet.
            adShowed = true;

        } catch (Exception ex) {
            // Any reflection or show failure is logged here and adShowed keeps its old value.
            Log.e(tag, "show: ", ex);
        }
    }

    public static class Builder extends MatrixAd.Builder<MatrixInterstitialAd, Builder, MatrixInterstitialAdListener> {

        public Builder(@NonNull Context context) {
            super(context);
        }

        @Override
        public MatrixInterstitialAd build() {
            return new MatrixInterstitialAd(this);
        }
    }
}
