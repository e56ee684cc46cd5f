/*
 * Extends the shared unit-id and enabled options with a count of native ads. Its self-typed
 * builder lets setAdNum chain with the inherited setters and still return the concrete builder
 * type.
 */
package com.calrevel.options;

import android.support.annotation.NonNull;

public class GenericNativeAdManagerOptions extends GenericOptions {
    protected int adNum;

    public GenericNativeAdManagerOptions(@NonNull Builder builder) {
        super(builder);
        adUnitId = builder.adUnitId;
        isEnabled = builder.isEnabled;
        adNum = builder.adNum;
    }

    public int getAdNum() {
        return adNum;
    }

    public abstract static class Builder<T extends GenericNativeAdManagerOptions, B extends Builder<T, B>> extends GenericOptions.Builder<T, B> {
        private int adNum;

        public Builder() {
            super();
            // Defaults to one ad; setAdNum stores any int with no range check.
            adNum = 1;
        }

        public B setAdNum(int adNum) {
            this.adNum = adNum;
            return (B) this;
        }
    }
}
