/*
 * Holds the style options for a native ad template: title, body and call-to-action options, plus a
 * background colour given as a resource id, a resolved colour int, or both. Instances come from
 * the generic Builder, whose setters return B so that subclass builders can chain. build hands the
 * builder to the protected constructor, which copies its values into inherited fields.
 */
package com.calrevel.nativead;

import android.content.Context;

import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;

import com.calrevel.nativead.template.GenericTemplateStyle;
import com.calrevel.nativead.template.option.CTAButtonOptions;
import com.calrevel.nativead.template.option.TextViewOptions;
import com.calrevel.util.ResourceUtil;

public class MatrixNativeAdViewOptions extends GenericTemplateStyle {
    protected MatrixNativeAdViewOptions(Context context) {
        super(context);
    }

    /**
     * The Context constructor runs first; the copied values then replace whatever the superclass
     * set up.
     */
    protected MatrixNativeAdViewOptions(Builder builder) {
        this(builder.context);

        titleOptions = builder.titleOptions;
        bodyOptions = builder.bodyOptions;
        ctaOptions = builder.ctaOptions;
        backgroundColorRes = builder.backgroundColorRes;
        backgroundColor = builder.backgroundColor;
    }

    @Override
    public int getLayout() {
        // Always returns 0.
        return 0;
    }

    @Override
    public TextViewOptions getTitleOptions() {
        return titleOptions;
    }

    @Override
    public TextViewOptions getBodyOptions() {
        return bodyOptions;
    }

    @Override
    public CTAButtonOptions getCtaOptions() {
        return ctaOptions;
    }

    @Override
    public int getBackgroundColorRes() {
        return backgroundColorRes;
    }

    /**
     * B is the concrete builder type and M the options type returned by build; the setters cast
     * this to B unchecked.
     */
    public static class Builder<B extends Builder, M extends MatrixNativeAdViewOptions> {
        protected Context context;

        // text & text bg options
        protected TextViewOptions titleOptions;
        protected TextViewOptions bodyOptions;
        protected CTAButtonOptions ctaOptions;

        // background color
        protected @ColorRes int backgroundColorRes;
        protected @ColorInt int backgroundColor;

        public Builder(Context context) {
            this.context = context;

            titleOptions = null;
            bodyOptions = null;
            ctaOptions = null;

            // Used as a colour int, -1 is 0xFFFFFFFF, which is opaque white.
            backgroundColorRes = -1;
            backgroundColor = -1;
        }

        /**
         * The object built is always a MatrixNativeAdViewOptions, and the cast to M is unchecked.
         */
        public M build() {
            return (M) new MatrixNativeAdViewOptions(this);
        }

        public B setBackgroundColor(@ColorInt int bgColor) {
            backgroundColor = bgColor;
            return (B) this;
        }

        /**
         * The resource is resolved at once into backgroundColor. A later setBackgroundColor call
         * overrides that colour but keeps backgroundColorRes, so the two can disagree.
         */
        public B setBackgroundColorRes(@ColorRes int bgColorRes) {
            backgroundColorRes = bgColorRes;
            setBackgroundColor(ResourceUtil.getColor(context, backgroundColorRes));
            return (B) this;
        }

        public B setBodyOptions(TextViewOptions options) {
            bodyOptions = options;
            return (B) this;
        }

        public B setCtaOptions(CTAButtonOptions options) {
            ctaOptions = options;
            return (B) this;
        }

        public B setTitleOptions(TextViewOptions options) {
            titleOptions = options;
            return (B) this;
        }
    }
}
