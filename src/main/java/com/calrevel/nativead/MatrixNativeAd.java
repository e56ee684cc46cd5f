/*
 * Mediation front for native ads, shaped like MatrixInterstitialAd: Builder-made instances create
 * the channel ad by reflection in createAd(), listen to it, log each event and forward it to the
 * user's listener. When a load fails, dispatchChannel() decides whether to call load() again. On
 * success the ad is first bound into the MatrixNativeAdView given to the Builder, using the
 * template style, options and view listener, and only then is the listener told. A second
 * constructor wraps an ad that already exists. adClicked records a click until reset().
 */
package com.calrevel.nativead;

import android.content.Context;

import android.support.annotation.NonNull;

import com.calrevel.CalreVelLogger;
import com.calrevel.Channel;
import com.calrevel.MatrixAd;
import com.calrevel.nativead.template.TemplateStyle;
import com.calrevel.options.GenericOptions;

import java.lang.reflect.Constructor;

public final class MatrixNativeAd extends MatrixAd<GenericNativeAd, MatrixNativeAdListener> implements MatrixNativeAdListener{

    private final String tag = "MatrixNativeAd";

    private MatrixNativeAdViewListener viewListener;
    private MatrixNativeAdView adView;
    private MatrixNativeAdViewOptions templateOptions;
    private TemplateStyle templateStyle;
    private boolean adClicked = false;

    private MatrixNativeAd() {
        throw new RuntimeException("Can not create MatrixNativeAd!");
    }

    /**
     * Wrapping path with no Builder: options, listener and adView stay unset, so onAdLoaded binds
     * no view. ad must be non-null because it is made to report to this object at once.
     */
    public MatrixNativeAd(@NonNull Context context, GenericNativeAd ad, Channel channel) {
        this.context = context;
        this.ad = ad;
        this.ad.setListener(this);
        this.channel = channel;
    }

    /**
     * The view settings are kept so onAdLoaded can bind the ad when it arrives.
     */
    private MatrixNativeAd(@NonNull Builder builder) {
        super(builder);
        this.viewListener = builder.viewListener;
        this.adView = builder.adView;
        this.templateOptions = builder.templateOptions;
        this.templateStyle = builder.templateStyle;
    }

    @Override
    protected GenericNativeAd createAd() {
        try {
            Class<?> _NativeClass = context.getClassLoader().
                    loadClass(channel.getNativeClassName());

            Class<?> _NativeOptionsClass = context.getClassLoader().
                    loadClass(channel.getNativeOptionsClassName());

            // Every channel native class needs a (Context, its options class,
            // MatrixNativeAdListener) constructor; FANNativeCalreVel provides one taking
            // FANNativeOptions.
            Constructor<?> _NativeConstructor = _NativeClass
                    .getDeclaredConstructor(Context.class,
                            _NativeOptionsClass,
                            MatrixNativeAdListener.class);

            // Returns null when the channel has no options, or null options, even after the class
            // lookups above succeed.
            if (!options.containsKey(channel))
                return null;

            GenericOptions _options = options.get(channel);
            if (_options == null)
                return null;

            Object[] parameters = new Object[3];
            parameters[0] = context;
            parameters[1] = _options;
            parameters[2] = this;

            if (!_NativeConstructor.isAccessible())
                _NativeConstructor.setAccessible(true);

            return (GenericNativeAd) _NativeConstructor.newInstance(parameters);

        } catch (Exception ex) {
            CalreVelLogger.getInstance(context).log(ex);
        }

        return null;
    }

    @Override
    protected String getEventPrefix() {
        return channel.getNativeEventPrefix();
    }

    @Override
    protected String getType() {
        return "nt";
    }

    public boolean isAdClicked() {
        return adClicked;
    }

    @Override
    public void onAdClicked(GenericNativeAd ad) {
        log("click");
        // Set before forwarding, so the user's listener already sees isAdClicked() as true.
        adClicked = true;
        if (listener != null) {
            listener.onAdClicked(ad);
        }
    }

    @Override
    public void onAdFailedToLoad(GenericNativeAd ad, Channel channel, String errorMessage, int errorCode) {
        log("error", "errorMessage: " + errorMessage + " - errorCode: " + errorCode);

        if (listener != null) {
            listener.onAdFailedToLoad(ad, channel, errorMessage, errorCode);
        }

        // The user's listener hears of each failed channel before load() tries the next attempt.
        if (dispatchChannel())
            load();
    }

    @Override
    public void onAdImpression(GenericNativeAd ad) {
        log("impress");
        if (listener != null) {
            listener.onAdImpression(ad);
        }
    }

    @Override
    public void onAdLoaded(GenericNativeAd ad) {
        isAdLoaded = true;
        log("success");

        if (adView != null) {
            // The view is filled before the user's listener runs, so the listener sees a bound
            // view; without setAdView this step is skipped.
            adView.setAdView(ad, templateStyle, templateOptions, viewListener);
        }

        if (listener != null) {
            listener.onAdLoaded(ad);
        }
    }

    @Override
    public void reset() {
        super.reset();
        adClicked = false;
    }

    public static class Builder extends MatrixAd.Builder<MatrixNativeAd, Builder, MatrixNativeAdListener> {

        private MatrixNativeAdViewListener viewListener;
        private MatrixNativeAdView adView;
        private MatrixNativeAdViewOptions templateOptions;
        private TemplateStyle templateStyle;

        public Builder(@NonNull Context context) {
            super(context);
        }

        @Override
        public MatrixNativeAd build() {
            return new MatrixNativeAd(this);
        }

        /**
         * The view and its listener are set together, so any view given to the Builder always
         * comes with a view listener.
         */
        public Builder setAdView(@NonNull MatrixNativeAdView adView,
                                 @NonNull MatrixNativeAdViewListener listener) {
            this.adView = adView;
            this.viewListener = listener;
            return this;
        }

        public Builder setTemplateOptions(@NonNull MatrixNativeAdViewOptions options) {
            this.templateOptions = options;
            return this;
        }


        /**
         * Passed to setAdView together with templateOptions when the ad loads; both stay null if
         * never set.
         */
        public Builder setTemplateStyle(@NonNull TemplateStyle style) {
            this.templateStyle = style;
            return this;
        }

    }
}
