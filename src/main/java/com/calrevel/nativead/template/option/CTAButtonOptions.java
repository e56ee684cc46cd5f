/*
 * Extends the text options with a corner value and a background colour for the call-to-action
 * button. The values are carried from a builder into mutable fields, which GenericTemplateStyle
 * can overwrite from view attributes.
 */
package com.calrevel.nativead.template.option;

import android.content.Context;

import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;

import com.calrevel.util.ResourceUtil;

public class CTAButtonOptions extends TextViewOptions {

    private int corner;
    @ColorRes
    private int backgroundColorRes;
    @ColorInt
    private int backgroundColor;

    protected CTAButtonOptions(Builder builder) {
        super(builder);
        this.corner = builder.corner;
        this.backgroundColorRes = builder.backgroundColorRes;
        this.backgroundColor = builder.backgroundColor;
    }

    @ColorInt
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @ColorRes
    public int getBackgroundColorRes() {
        return backgroundColorRes;
    }

    public int getCorner() {
        return corner;
    }

    public void setBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Only stores the id. Unlike the builder's setter, it leaves backgroundColor unchanged, so the
     * colour has to be set separately.
     */
    public void setBackgroundColorRes(int backgroundColorRes) {
        this.backgroundColorRes = backgroundColorRes;
    }

    public void setCorner(int corner) {
        this.corner = corner;
    }

    public static class Builder extends TextViewOptions.Builder<Builder, CTAButtonOptions> {
        private int corner;
        @ColorRes
        private int backgroundColorRes;
        @ColorInt
        private int backgroundColor;

        /**
         * All three values start at -1 and reach the built options unchanged unless a setter
         * replaces them.
         */
        public Builder(Context context) {
            super(context);
            this.corner = -1;
            this.backgroundColorRes = -1;
            this.backgroundColor = -1;
        }

        @Override
        public CTAButtonOptions build() {
            // Overrides the parent build so that the corner and background fields are copied into
            // a CTAButtonOptions.
            return new CTAButtonOptions(this);
        }

        public Builder setBackgroundColor(@ColorInt int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Resolves the id to a colour at once. A later setBackgroundColor call therefore wins over
         * it, and an earlier one is overwritten.
         */
        public Builder setBackgroundColorRes(@ColorRes int backgroundColorRes) {
            this.backgroundColorRes = backgroundColorRes;
            setBackgroundColor(ResourceUtil.getColor(context, this.backgroundColorRes));
            return this;
        }

        public Builder setCorner(int corner) {
            this.corner = corner;
            return this;
        }
    }
}
