/*
 * Holds the text look for one template view: style, colour, size and an all-caps flag, each colour
 * and size with an optional resource id. A generic self-typed builder collects the values and
 * resolves resource ids to concrete colours and sizes as they are set. The protected constructor
 * then copies them over. The result stays mutable so attribute overrides can be applied after
 * building.
 */
package com.calrevel.nativead.template.option;

import android.content.Context;

import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;

import com.calrevel.nativead.TextStyle;
import com.calrevel.util.ResourceUtil;

public class TextViewOptions extends GenericTemplateOption {

    protected Context context;

    private TextStyle textStyle;

    @ColorRes
    private int textColorRes;
    @ColorInt
    private int textColor;

    /**
     * True only when the builder's setTextAllCaps ran; the instance setter does not change it.
     */
    private boolean isSetTextAllCaps;
    private boolean isTextAllCaps;

    @DimenRes
    private int textSizeRes;
    private float textSize;

    protected TextViewOptions(Builder builder) {
        this.context = builder.context;
        this.textStyle = builder.textStyle;
        this.textColorRes = builder.textColorRes;
        this.textColor = builder.textColor;
        this.isSetTextAllCaps = builder.isSetTextAllCaps;
        this.isTextAllCaps = builder.isTextAllCaps;
        this.textSizeRes = builder.textSizeRes;
        this.textSize = builder.textSize;
    }

    @ColorInt
    public int getTextColor() {
        return textColor;
    }

    @ColorRes
    public int getTextColorRes() {
        return textColorRes;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextSizeRes() {
        return textSizeRes;
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    public boolean isTextAllCaps() {
        return isTextAllCaps;
    }

    /**
     * Returns the stored value only if the builder set it explicitly, otherwise defaultOption. The
     * instance setTextAllCaps leaves isSetTextAllCaps alone, so it changes this result only when
     * the builder had already set the flag.
     */
    public boolean isTextAllCaps(boolean defaultOption) {
        if (isSetTextAllCaps) {
            return isTextAllCaps;
        }
        return defaultOption;
    }

    public void setTextAllCaps(boolean textAllCaps) {
        this.isTextAllCaps = textAllCaps;
    }

    public void setTextColor(@ColorInt int color) {
        this.textColor = color;
    }

    public void setTextColorRes(int colorRes) {
        this.textColorRes = colorRes;
        this.textColor = ResourceUtil.getColor(context, textColorRes);
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /**
     * If the dimension lookup throws, the id is still stored but textSize keeps its previous
     * value.
     */
    public void setTextSizeRes(int sizeRes) {
        this.textSizeRes = sizeRes;
        try {
            this.textSize = ResourceUtil.getDimen(context, textSizeRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
    }

    /**
     * B is the concrete builder type, so chained setters return it; T is the options type that
     * build produces.
     */
    public static class Builder<B extends Builder, T extends TextViewOptions> extends GenericTemplateOption.Builder<T> {
        private TextStyle textStyle;

        @DimenRes
        private int textSizeRes;
        private float textSize;

        private boolean isSetTextAllCaps;
        private boolean isTextAllCaps;

        @ColorRes
        private int textColorRes;
        @ColorInt
        private int textColor;

        /**
         * By default there is no text style, size and colours are -1 and all-caps is not set. A
         * style left null reaches getTextStyle() as null.
         */
        public Builder(Context context) {
            super(context);

            this.textStyle = null;

            this.textSizeRes = -1;
            this.textSize = -1f;

            this.isSetTextAllCaps = false;
            this.isTextAllCaps = false;

            this.textColorRes = -1;
            this.textColor = -1;

        }


        @Override
        public T build() {
            // Always creates a plain TextViewOptions; subclass builders override build so the
            // result has their own type.
            return (T) new TextViewOptions(this);
        }

        public B setTextAllCaps(boolean textAllCaps) {
            this.isSetTextAllCaps = true;
            this.isTextAllCaps = textAllCaps;
            return (B) this;
        }

        public B setTextColor(@ColorInt int textColor) {
            this.textColor = textColor;
            return (B) this;
        }

        public B setTextColorRes(@ColorRes int textColorRes) {
            this.textColorRes = textColorRes;
            setTextColor(ResourceUtil.getColor(context, this.textColorRes));
            return (B) this;
        }

        public B setTextSize(float textSize) {
            this.textSize = textSize;
            return (B) this;
        }

        /**
         * Unlike the instance setter, a failing dimension lookup here is not caught and propagates
         * to the caller.
         */
        public B setTextSizeRes(@DimenRes int textSizeRes) {
            this.textSizeRes = textSizeRes;
            setTextSize(ResourceUtil.getDimen(context, this.textSizeRes));
            return (B) this;
        }

        public B setTextStyle(TextStyle textStyle) {
            this.textStyle = textStyle;
            return (B) this;
        }
    }
}
