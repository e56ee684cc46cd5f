/*
 * Native options for FAN, with no settings beyond the generic ones; its Builder's build returns
 * this type.
 */
package com.calrevel.channel.fan;

import android.support.annotation.NonNull;

import com.calrevel.options.GenericOptions;

public class FANNativeOptions extends GenericOptions {
    public FANNativeOptions(@NonNull Builder builder) {
        super(builder);
    }

    public static class Builder extends GenericOptions.Builder<FANNativeOptions, Builder> {
        @Override
        public FANNativeOptions build() {
            return new FANNativeOptions(this);
        }
    }
}
