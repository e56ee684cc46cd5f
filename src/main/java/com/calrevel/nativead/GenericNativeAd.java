/*
 * Base for a single native ad; its callbacks are typed to MatrixNativeAdListener.
 */
package com.calrevel.nativead;

import android.content.Context;

import com.calrevel.GenericAd;

public abstract class GenericNativeAd extends GenericAd<MatrixNativeAdListener> {
    protected GenericNativeAd(Context context, String adUnitId, boolean isEnabled, MatrixNativeAdListener listener) {
        super(context, adUnitId, isEnabled, listener);
    }
}
