/*
 * Base for native ads loaded in batches: subclasses fill nativeAdList up to adNum and report
 * through a MatrixNativeAdManagerListener.
 */
package com.calrevel.nativeadmanager;

import android.content.Context;

import com.calrevel.GenericAd;
import com.calrevel.nativead.GenericNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads up to adNum native ads at once and keeps each in nativeAdList.
 */
public abstract class GenericNativeManagerAd<N extends GenericNativeAd> extends GenericAd<MatrixNativeAdManagerListener> {
    /**
     * Defaults to one ad per load unless a subclass changes it.
     */
    protected int adNum = 1;
    protected List<N> nativeAdList = new ArrayList<>();

    protected GenericNativeManagerAd(Context context, String adUnitId, boolean isEnabled, MatrixNativeAdManagerListener listener) {
        super(context, adUnitId, isEnabled, listener);
    }

    /**
     * Returns the live list, which is empty before a load, so callers see later additions.
     */
    public List<N> getNativeAdList() {
        return nativeAdList;
    }
}
