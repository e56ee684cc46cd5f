/*
 * Base options holding an ad unit id and an enabled flag, filled from a generic builder. The
 * builder's type parameter B is the concrete builder, so the unchecked cast to B in each setter
 * lets calls chain on subclasses without losing their own methods.
 */
package com.calrevel.options;

import android.support.annotation.NonNull;

public class GenericOptions {
    protected String adUnitId;
    protected boolean isEnabled;

    public GenericOptions(@NonNull Builder builder) {
        this.adUnitId = builder.adUnitId;
        isEnabled = builder.isEnabled;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public abstract static class Builder<T extends GenericOptions, B extends Builder<T, B>> {
        protected boolean isEnabled;
        protected String adUnitId;

        /**
         * Until the setters are called, options are disabled and the unit id is an empty string.
         */
        public Builder() {
            isEnabled = false;
            adUnitId = "";
        }

        public abstract T build();

        public B setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return (B) this;
        }

        public B setEnabled(boolean enabled) {
            isEnabled = enabled;
            return (B) this;
        }
    }
}
