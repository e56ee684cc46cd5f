/*
 * Builds a native-ad template style from a TemplateStyle value or from view attributes in a
 * TypedArray. The concrete subclass comes from TemplateStyle.getClazz() and is created
 * reflectively through its (Context) constructor. That constructor caches the layout, background
 * colour and option objects that the subclass getters supply. The TypedArray path then lets each
 * attribute override the subclass's value, keeping that value when the attribute is absent.
 */
package com.calrevel.nativead.template;

import android.content.Context;
import android.content.res.TypedArray;

import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;

import com.calrevel.CalreVelLogger;
import com.calrevel.nativead.TextStyle;
import com.calrevel.nativead.template.option.CTAButtonOptions;
import com.calrevel.nativead.template.option.TextViewOptions;
import com.calrevel.util.ResourceUtil;

import java.lang.reflect.Constructor;

public abstract class GenericTemplateStyle {

    protected Context context;

    protected int layout;

    @ColorRes
    protected int backgroundColorRes;
    /**
     * Resolved colour of backgroundColorRes. It stays 0 when the resource id is not positive, and
     * setBackgroundColor can replace it later.
     */
    @ColorInt
    protected int backgroundColor;

    protected TextViewOptions titleOptions;
    protected TextViewOptions bodyOptions;
    protected CTAButtonOptions ctaOptions;

    /**
     * The abstract getters are called while the subclass is still being constructed, so they run
     * before subclass field initializers. They should build their values from context alone.
     */
    protected GenericTemplateStyle(Context context) {
        this.context = context;
        layout = getLayout();
        backgroundColorRes = getBackgroundColorRes();
        if (backgroundColorRes > 0) backgroundColor = ResourceUtil.getColor(context, backgroundColorRes);

        titleOptions = getTitleOptions();
        bodyOptions = getBodyOptions();
        ctaOptions = getCtaOptions();
    }

    public static GenericTemplateStyle init(Context context, TypedArray styleable) {
        try {
            int templateStyleIndex = styleable.getInt(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_style"), -1);

            if (templateStyleIndex == -1) {
                return null;
            }

            // The attribute's integer is used as an ordinal of TemplateStyle. An index outside
            // values() throws and lands in the catch, which then returns null. A null from the
            // reflective init does the same at its first dereference.
            GenericTemplateStyle genericTemplateStyle = init(context, TemplateStyle.values()[templateStyleIndex]);

            // The options are fetched again through the subclass getters, so the overrides below
            // act on whatever objects those getters return.
            TextViewOptions titleOptions = genericTemplateStyle.getTitleOptions();
            TextViewOptions bodyOptions = genericTemplateStyle.getBodyOptions();
            CTAButtonOptions ctaOptions = genericTemplateStyle.getCtaOptions();

            // Each typed getter takes the current value as its default, so an attribute left out
            // of the layout keeps the subclass choice.
            genericTemplateStyle.setBackgroundColor(styleable.getColor(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_background_color"), genericTemplateStyle.getBackgroundColor()));

            titleOptions.setTextSize(styleable.getDimension(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_title_size"), titleOptions.getTextSize()));
            titleOptions.setTextColor(styleable.getColor(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_title_color"), titleOptions.getTextColor()));
            titleOptions.setTextAllCaps(styleable.getBoolean(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_title_all_caps"), titleOptions.isTextAllCaps()));
            // The style attribute is again an ordinal, here of TextStyle. If the title options
            // hold a null text style, ordinal() throws and the whole call returns null.
            titleOptions.setTextStyle(TextStyle.values()[styleable.getInt(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_title_style"), titleOptions.getTextStyle().ordinal())]);

            bodyOptions.setTextSize(styleable.getDimension(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_body_size"), bodyOptions.getTextSize()));
            bodyOptions.setTextColor(styleable.getColor(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_body_color"), bodyOptions.getTextColor()));
            bodyOptions.setTextAllCaps(styleable.getBoolean(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_body_all_caps"), bodyOptions.isTextAllCaps()));
            bodyOptions.setTextStyle(TextStyle.values()[styleable.getInt(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_body_style"), bodyOptions.getTextStyle().ordinal())]);

            ctaOptions.setTextSize(styleable.getDimension(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_cta_size"), ctaOptions.getTextSize()));
            ctaOptions.setTextColor(styleable.getColor(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_cta_text_color"), ctaOptions.getTextColor()));
            ctaOptions.setTextAllCaps(styleable.getBoolean(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_cta_all_caps"), ctaOptions.isTextAllCaps()));
            ctaOptions.setTextStyle(TextStyle.values()[styleable.getInt(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_cta_style"), ctaOptions.getTextStyle().ordinal())]);
            // The corner is read with getInteger rather than getDimension, so it is taken as a
            // plain integer with no unit conversion.
            ctaOptions.setCorner(styleable.getInteger(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_cta_corner"), ctaOptions.getCorner()));
            ctaOptions.setBackgroundColor(styleable.getColor(ResourceUtil.getStyleableId(context, "MatrixNativeAdView_mna_cta_bg_color"), ctaOptions.getBackgroundColor()));

            return genericTemplateStyle;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Looks for a constructor taking exactly one Context in the style's class. If that constructor
     * is missing or throws, the exception is logged through CalreVelLogger and the method returns
     * null.
     */
    public static GenericTemplateStyle init(Context context, TemplateStyle style) {
        try {
            Class<?> clazz = style.getClazz();
            Constructor<?> declaredConstructor = clazz.getDeclaredConstructor(Context.class);
            Object[] os = { context };

            return (GenericTemplateStyle) declaredConstructor.newInstance(os);
        } catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
        return null;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @ColorRes
    public abstract int getBackgroundColorRes();

    public abstract TextViewOptions getBodyOptions();

    public abstract CTAButtonOptions getCtaOptions();

    @LayoutRes
    public abstract int getLayout();

    public abstract TextViewOptions getTitleOptions();

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
