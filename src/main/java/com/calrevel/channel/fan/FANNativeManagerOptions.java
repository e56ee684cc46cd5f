/*
 * Native manager options for FAN, with only the generic manager options; the nested Builder
 * returns this type from build.
 */
package com.calrevel.channel.fan;

import android.support.annotation.NonNull;

import com.calrevel.options.GenericNativeAdManagerOptions;

public class FANNativeManagerOptions extends GenericNativeAdManagerOptions {
    public FANNativeManagerOptions(@NonNull Builder builder) {
        super(builder);
    }

    public static class Builder extends GenericNativeAdManagerOptions.Builder<FANNativeManagerOptions, Builder> {
        @Override
        public FANNativeManagerOptions build() {
            return new FANNativeManagerOptions(this);
        }
    }
}
