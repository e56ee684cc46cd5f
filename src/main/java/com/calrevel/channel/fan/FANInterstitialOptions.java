/*
 * Interstitial options for FAN, with only the generic options; its Builder's build returns this
 * type.
 */
package com.calrevel.channel.fan;

import android.support.annotation.NonNull;

import com.calrevel.options.GenericOptions;

public class FANInterstitialOptions extends GenericOptions {
    public FANInterstitialOptions(@NonNull Builder builder) {
        super(builder);
    }

    public static class Builder extends GenericOptions.Builder<FANInterstitialOptions, Builder> {
        @Override
        public FANInterstitialOptions build() {
            return new FANInterstitialOptions(this);
        }
    }
}
