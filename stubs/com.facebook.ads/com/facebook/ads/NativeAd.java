/*
 * Stand-in for the Facebook Audience Network SDK: the registry serves it, but its runtime needs
 * play-services-basement, which no registry here serves. Only the members the app calls; every
 * request answers "no fill".
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {
    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        // Unlike the SDK, requests nothing; the listener only hears no fill.
        NoFill.answer(this, listener);
    }

    /** No view is ever registered, as no ad is ever filled. */
    public void unregisterView() {
    }
}
