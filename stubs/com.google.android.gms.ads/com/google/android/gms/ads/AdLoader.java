/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads): the registry serves it (19.0.1 has these
 * classes), but its loadAd needs Google Play services and throws here. Only the members the app calls;
 * every request answers "no fill".
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class AdLoader {
    private final AdListener adListener;
    private int pending;

    private AdLoader(Builder builder) {
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        loadAds(request, 1);
    }

    public void loadAds(AdRequest request, int count) {
        pending++;
        // Unlike the SDK, nothing is requested: each call, whatever count, ends with
        // onAdFailedToLoad(ERROR_CODE_NO_FILL).
        NoFill.answer(adListener, new Runnable() {
            @Override
            public void run() {
                pending--;
            }
        });
    }

    public boolean isLoading() {
        return pending > 0;
    }

    public static final class Builder {
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /** Kept for the caller; no native ad is ever delivered. */
        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
