/*
 * Options for the native ad dialog, built through a Builder that takes a context and returns this
 * type.
 */
package com.calrevel.nativead.dialog;

import android.content.Context;

import com.calrevel.nativead.MatrixNativeAdViewOptions;

/**
 * Text, button and background options that a MatrixNativeAdDialog lays over its template.
 */
public class MatrixNativeAdDialogOptions extends MatrixNativeAdViewOptions {
    /**
     * Protected, so outside this package and its subclasses an instance comes only from the
     * Builder.
     */
    protected MatrixNativeAdDialogOptions(Builder builder) {
        super(builder);
    }

    /**
     * The type parameters are the builder's own type and the type that build returns, so chained
     * setters keep returning this Builder.
     */
    public static class Builder extends MatrixNativeAdViewOptions.Builder<Builder, MatrixNativeAdDialogOptions> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public MatrixNativeAdDialogOptions build() {
            return new MatrixNativeAdDialogOptions(this);
        }
    }
}
