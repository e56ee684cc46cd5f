/*
 * Base for app wall ads: it is built with no listener, so getListener returns null until
 * setListener is called.
 */
package com.calrevel.appwall;

import android.content.Context;

import com.calrevel.GenericAd;
import com.calrevel.options.GenericAdListener;

public abstract class GenericAppwallAd extends GenericAd<GenericAdListener> {
    protected GenericAppwallAd(Context context, String adUnitId, boolean isEnabled) {
        super(context, adUnitId, isEnabled, null);
    }
}
