/*
 * Binds one native ad from any of several ad network SDKs, reached only through reflection, into a
 * layout, and registers the views that count as clicks with that network. Callers either hand over
 * the title, body, icon, call-to-action, media and ad choice views through the setters and then
 * call setAdView(ad), or call a setAdView overload with a TemplateStyle. That overload builds a
 * style (optionally overridden by MatrixNativeAdViewOptions), inflates its layout, styles the
 * views it finds and feeds them to the same setters. setAdView(ad) detaches the ad layout, clears
 * this view and dispatches on the ad's channel to one bind method. That method reads the SDK ad's
 * text through reflected getters, passes image URLs to the listener, adds the layout back and
 * registers clicks, logging any exception instead of throwing it.
 */
package com.calrevel.nativead;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calrevel.CalreVelLogger;
import com.calrevel.nativead.template.GenericTemplateStyle;
import com.calrevel.nativead.template.TemplateStyle;
import com.calrevel.nativead.template.option.CTAButtonOptions;
import com.calrevel.nativead.template.option.TextViewOptions;
import com.calrevel.util.DrawableUtil;
import com.calrevel.util.ResourceUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders a native ad of any supported network into your custom layout.
 * For AdMob the layout is wrapped into the network's own native ad view.
 */

public final class MatrixNativeAdView extends FrameLayout {

    /**
     * Used for inflation, resource id lookups, loading SDK classes through its class loader,
     * starting the ad choice link activity and logging.
     */
    private Context context;

    /**
     * Read only by bindFacebookAd, which passes it as the boolean argument of the ad choice view
     * it builds; the other bindings ignore it.
     */
    private boolean adChoiceEnabled;

    /**
     * Root of the ad content that the bindings add back under this view, either directly or inside
     * the network's own ad view. setAdView(ad) throws when it is unset.
     */
    private ViewGroup adLayout;
    /**
     * Each ad element keeps three settings: the view that shows the content, an optional separate
     * view that receives clicks, and a flag. Bindings that register per-element clicks take the
     * click view when set, else the content view when the flag is true, else nothing. For example,
     * setAdTitle(title, false) with no click view leaves the title unregistered, while
     * setAdTitle(title, clickArea) registers clickArea.
     */
    private TextView titleView;
    private View titleClickView;
    private boolean titleClickEnabled = true;

    private ImageView iconView;
    private View iconClickView;
    private boolean iconClickEnabled = true;

    private TextView bodyView;
    private View bodyClickView;
    private boolean bodyClickEnabled = true;

    /**
     * Typed as View but accepted by the setters only when it is a TextView, which includes Button,
     * so every binding can set its label text.
     */
    private View ctaView;
    private View ctaClickView;
    private boolean ctaClickEnabled = true;

    /**
     * Container that bindings clear and fill with the network's ad choice view or icon.
     * setAdView(ad) hides it first, and only bindFacebookAd, bindYmAd and bindSmaxAd make it
     * visible again.
     */
    private ViewGroup adChoiceLayout;

    /**
     * Receives the whole ad in each binding. mediaInteractive is forwarded by the bindings whose
     * media call takes it, and mediaClickEnabled adds the media view to the click list where one
     * is built.
     */
    private MatrixNativeAdMediaView mediaView;
    private boolean mediaClickEnabled = true;
    private boolean mediaInteractive = true;

    /**
     * Loads images: icon, banner and ad choice URLs are passed to it together with the target
     * ImageView. Bindings skip icon loading when it is null, and it is wrapped as the media view's
     * banner loader when the media view has no listener of its own.
     */
    private MatrixNativeAdViewListener listener;

    /**
     * Style read from XML attributes in the constructor or built by applyStyleOptions. The
     * template overloads of setAdView read the layout id, background color and text options from
     * it.
     */
    private GenericTemplateStyle templateStyle;

    /**
     * Views to register as clickable with the network. Each binding that fills it first replaces
     * it with a new list, so views from a previously bound ad are not carried over.
     */
    private ArrayList<View> clickableViews = new ArrayList<>();

    public MatrixNativeAdView(@NonNull Context context) {
        this(context, null);
    }

    public MatrixNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Styled attributes are read under the declarable named MatrixNativeAdView. Without
     * attributes, or if the lookup returns null, templateStyle stays null, and a TemplateStyle
     * must then be passed to setAdView.
     */
    public MatrixNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        if (attrs != null) {
            TypedArray typeArray = ResourceUtil.getTypeArray(context, "MatrixNativeAdView", attrs, defStyleAttr);
            if (typeArray != null) {
                templateStyle = GenericTemplateStyle.init(context, typeArray);
                // A TypedArray must be recycled after reading so the platform can reuse it; it is
                // not touched after this point.
                typeArray.recycle();
            }
        }
    }


    /**
     * Set Ad Title
     *
     * @param title TextView
     */
    public void setAdTitle(@NonNull TextView title) {
        // Delegates with the click flag true, so the title itself becomes clickable unless a title
        // click view was set earlier, which takes precedence.
        setAdTitle(title, true);
    }

    /**
     * Set Ad Title
     *
     * @param title           TextView
     * @param titleClickView  Click View to tracking Click Area
     */
    public void setAdTitle(@NonNull TextView title, @NonNull View titleClickView) {
        // Leaves titleClickEnabled unchanged. Bindings check the click view first, so it wins over
        // the flag either way.
        this.titleView = title;
        this.titleClickView = titleClickView;
    }

    /**
     * Set Ad Title
     *
     * @param title          TextView
     * @param titleClickEnabled  set click area enabled
     */
    public void setAdTitle(@NonNull TextView title, boolean titleClickEnabled) {
        // Leaves any title click view set earlier in place, and that click view still takes
        // precedence over this flag.
        this.titleView = title;
        this.titleClickEnabled = titleClickEnabled;
    }

    /**
     * Set Ad Icon Image
     *
     * @param icon ImageView
     */
    public void setAdIcon(@NonNull ImageView icon) {
        setAdIcon(icon, true);
    }

    /**
     * Set Ad Icon Image
     *
     * @param icon     ImageView
     * @param iconClickView  Click View to tracking Click Area
     */
    public void setAdIcon(@NonNull ImageView icon, @NonNull View iconClickView) {
        this.iconView = icon;
        this.iconClickView = iconClickView;
    }

    /**
     * Set Ad Icon Image
     *
     * @param icon              ImageView
     * @param iconClickEnabled  set click area enabled
     */
    public void setAdIcon(@NonNull ImageView icon, boolean iconClickEnabled) {
        this.iconView = icon;
        this.iconClickEnabled = iconClickEnabled;
    }

    /**
     * Set Ad CallToAction Button
     *
     * @param ctaBtn Button or TextView
     */
    public void setAdCallToAction(@NonNull View ctaBtn) {
        setAdCallToAction(ctaBtn, true);
    }

    /**
     * Set Ad CallToAction Button
     *
     * @param ctaBtn   Button or TextView
     * @param ctaClickView  Click View to tracking Click Area
     */
    public void setAdCallToAction(@NonNull View ctaBtn, @NonNull View ctaClickView) {
        // Button is a subclass of TextView, so both pass. Any other view is rejected here with
        // ClassCastException rather than failing later, when a binding sets its text.
        if (ctaBtn instanceof TextView) {
            this.ctaView = ctaBtn;
            this.ctaClickView = ctaClickView;
        } else {
            throw new ClassCastException("Ad Call To Action must be TextView or Button!");
        }
    }

    /**
     * Set Ad CallToAction Button
     *
     * @param ctaBtn            Button or TextView
     * @param ctaClickEnabled  set click area enabled
     */
    public void setAdCallToAction(@NonNull View ctaBtn, boolean ctaClickEnabled) {
        // Same TextView rule as the overload above; an earlier ctaClickView is kept and still
        // takes precedence over ctaClickEnabled.
        if (ctaBtn instanceof TextView) {
            this.ctaView = ctaBtn;
            this.ctaClickEnabled = ctaClickEnabled;
        } else {
            throw new ClassCastException("Ad Call To Action must be TextView or Button!");
        }
    }

    /**
     * Set Ad Body
     *
     * @param body TextView
     */
    public void setAdBody(@NonNull TextView body) {
        setAdBody(body, true);
    }

    /**
     * Set Ad Body
     *
     * @param body     TextView
     * @param bodyClickView  Click View to tracking Click Area
     */
    public void setAdBody(@NonNull TextView body, @NonNull View bodyClickView) {
        this.bodyView = body;
        this.bodyClickView = bodyClickView;
    }

    /**
     * Set Ad Body
     *
     * @param body            TextView
     * @param bodyClickEnabled  set click area enabled
     */
    public void setAdBody(@NonNull TextView body, boolean bodyClickEnabled) {
        this.bodyView = body;
        this.bodyClickEnabled = bodyClickEnabled;
    }

    /**
     * Set Media View
     *
     * @param mediaView MatrixNativeAdMediaView
     * @param mediaInteractive is interactive
     * @param mediaClickEnabled register media view as click area
     */
    public void setMediaView(@NonNull MatrixNativeAdMediaView mediaView, boolean mediaInteractive, boolean mediaClickEnabled) {
        // Both flags are stored only here; they take effect when a binding runs, not when this
        // setter is called.
        this.mediaView = mediaView;
        this.mediaClickEnabled = mediaClickEnabled;
        this.mediaInteractive = mediaInteractive;
    }

    /**
     * Set Media View
     * media interactive and click enabled
     *
     * @param mediaView MatrixNativeAdMediaView
     */
    public void setMediaView(@NonNull MatrixNativeAdMediaView mediaView) {
        setMediaView(mediaView, true, true);
    }

    /**
     * Set AdChoice container
     *
     * @param adChoiceLayout ViewGroup (Container)
     * @param adChoiceEnabled flag passed to the ad choice view
     */
    public void setLayoutAdChoice(@NonNull ViewGroup adChoiceLayout, boolean adChoiceEnabled) {
        // The container is only stored here; setAdView(ad) hides it and the bindings decide
        // whether to fill and show it.
        this.adChoiceLayout = adChoiceLayout;
        this.adChoiceEnabled = adChoiceEnabled;
    }

    /**
     * Set AdChoice container
     *
     * @param adChoiceLayout ViewGroup (Container)
     */
    public void setLayoutAdChoice(@NonNull ViewGroup adChoiceLayout) {
        setLayoutAdChoice(adChoiceLayout, true);
    }

    /**
     * Set Ad layout
     *
     * @param adLayout ViewGroup (Container)
     */
    public void setLayoutAd(@NonNull ViewGroup adLayout) {
        this.adLayout = adLayout;
    }

    /**
     * Listener used to load icon, banner and ad choice images
     *
     * @param listener MatrixNativeAdViewListener
     */
    public void setAdViewListener(@NonNull MatrixNativeAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Set Ad Details to MatrixNativeAdView
     *
     * @param adLayoutStyle must be set Ad Layout Design
     * @param listener is required
     */
    public void setAdView(@NonNull GenericNativeAd ad, @NonNull TemplateStyle adLayoutStyle, @NonNull MatrixNativeAdViewListener listener) {
        // Passes null options, so the template's defaults apply unchanged.
        setAdView(ad, adLayoutStyle, null, listener);
    }

    /**
     * Set Ad Details to MatrixNativeAdView
     *
     * @param adLayoutStyle must be set Ad Layout Design
     * @param options MatrixNativeAdViewOptions (not required)
     * @param listener is required
     */
    public void setAdView(@NonNull GenericNativeAd ad, @NonNull TemplateStyle adLayoutStyle, @Nullable MatrixNativeAdViewOptions options, @NonNull MatrixNativeAdViewListener listener) {
        // A missing style with no style from XML attributes is logged, not thrown. Nothing is
        // inflated or bound in that case.
        if(adLayoutStyle == null && templateStyle == null) {
            try {
                throw new NullPointerException("Must set specified template style");
            } catch (Exception e) {
                CalreVelLogger.getInstance(context).log(e);
            }
            return;
        }

        // Runs before inflation because the layout id comes from the style it builds. Without a
        // style, the one read from XML attributes is kept.
        if(adLayoutStyle != null) {
            // Runs before inflation because the layout id comes from the style built here; with a
            // null style the style read from XML attributes is kept.
            applyStyleOptions(adLayoutStyle, options);
        }

        // With attachToRoot true, the template is added as a child of this view and inflate
        // returns this view, so the lookups below search the whole view. templateStyle must
        // already have been set by applyStyleOptions or the constructor, or getLayout cannot be read.
        View view = LayoutInflater.from(context).inflate(templateStyle.getLayout(), this, true);

        // The template must contain the ad choice layout, content layout, title and CTA, because
        // these are dereferenced below without checks and a missing one throws
        // NullPointerException to the caller. A missing root layout makes setAdView(ad) throw
        // IllegalArgumentException. Body and icon are optional, and a missing media view leaves
        // the media field null so the bindings skip it.
        ViewGroup adChoiceLayout = view.findViewById(ResourceUtil.getId(context, "native_ad_ad_choice_layout"));
        ViewGroup adContentLayout = view.findViewById(ResourceUtil.getId(context, "native_ad_content_layout"));
        ViewGroup adMainLayout = view.findViewById(ResourceUtil.getId(context, "native_ad_root_layout"));

        ImageView icon = view.findViewById(ResourceUtil.getId(context, "native_ad_icon_view"));
        TextView title = view.findViewById(ResourceUtil.getId(context, "native_ad_title_view"));
        TextView body = view.findViewById(ResourceUtil.getId(context, "native_ad_body_view"));
        MatrixNativeAdMediaView mediaView = view.findViewById(ResourceUtil.getId(context, "native_ad_media_view"));
        TextView ctaBtn = view.findViewById(ResourceUtil.getId(context, "native_ad_cta_btn"));

        // Only the content layout receives the style's background color; the root and ad choice
        // layouts keep their own.
        adContentLayout.setBackgroundColor(templateStyle.getBackgroundColor());

        TextViewOptions titleOptions = templateStyle.getTitleOptions();
        title.setTextColor(titleOptions.getTextColor());
        title.setAllCaps(titleOptions.isTextAllCaps());
        // Sizes from the style are applied with COMPLEX_UNIT_PX, so the stored value is used as
        // pixels and is not scaled again by the display density.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleOptions.getTextSize());
        // A null typeface with a style makes TextView use the default family in that style. A text
        // style matched by no case leaves the typeface as inflated.
        switch (titleOptions.getTextStyle()) {
            case BOLD:
                title.setTypeface(null, Typeface.BOLD);
                break;
            case ITALIC:
                title.setTypeface(null, Typeface.ITALIC);
                break;
            case NORMAL:
                title.setTypeface(null, Typeface.NORMAL);
                break;
        }
        // Registered through the public setter with the click flag true, so the styled title is
        // also its own click area unless a title click view was set before.
        setAdTitle(title);

        if (body != null) {
            TextViewOptions bodyOptions = templateStyle.getBodyOptions();
            body.setTextColor(bodyOptions.getTextColor());
            body.setAllCaps(bodyOptions.isTextAllCaps());
            body.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyOptions.getTextSize());
            switch (bodyOptions.getTextStyle()) {
                case BOLD:
                    body.setTypeface(null, Typeface.BOLD);
                    break;
                case ITALIC:
                    body.setTypeface(null, Typeface.ITALIC);
                    break;
                case NORMAL:
                    body.setTypeface(null, Typeface.NORMAL);
                    break;
            }
            setAdBody(body);
        }

        CTAButtonOptions ctaOptions = templateStyle.getCtaOptions();
        ctaBtn.setTextColor(ctaOptions.getTextColor());
        ctaBtn.setAllCaps(ctaOptions.isTextAllCaps());
        ctaBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctaOptions.getTextSize());
        // DrawableUtil.makeSelector builds the CTA background from the style's CTA background
        // color and corner value.
        ctaBtn.setBackground(DrawableUtil.makeSelector(ctaOptions.getBackgroundColor(), ctaOptions.getCorner()));

        switch (ctaOptions.getTextStyle()) {
            case BOLD:
                ctaBtn.setTypeface(null, Typeface.BOLD);
                break;
            case ITALIC:
                ctaBtn.setTypeface(null, Typeface.ITALIC);
                break;
            case NORMAL:
                ctaBtn.setTypeface(null, Typeface.NORMAL);
                break;
        }
        // ctaBtn is a TextView, so the instanceof check inside setAdCallToAction passes.
        setAdCallToAction(ctaBtn);

        if(icon != null) {
            setAdIcon(icon);
        }

        // Forces this view visible whatever its earlier visibility, and empties the ad choice
        // container so children from an earlier bind are removed.
        setVisibility(VISIBLE);
        adChoiceLayout.removeAllViews();

        // Because inflation attached the template under this view, adMainLayout has a parent at
        // this point; setAdView(ad) detaches it before clearing this view so it can be added
        // again.
        setLayoutAd(adMainLayout);
        setLayoutAdChoice(adChoiceLayout);

        // Only the INFEED_1 template gets a non-interactive media view. When adLayoutStyle is
        // null, as from setAdView(ad, listener), the comparison null != INFEED_1 is true and the
        // media view stays interactive.
        boolean mediaInteractive = adLayoutStyle != TemplateStyle.INFEED_1;
        setMediaView(mediaView, mediaInteractive, true);

        // The check follows inflation and styling, so a null listener throws
        // IllegalArgumentException after the template has already been added to this view.
        if(listener == null) {
            throw new IllegalArgumentException("Must setMatrixNativeAdViewListener not null");
        }

        setAdViewListener(listener);
        // Hands over to the manual path with the views just registered; from this call on,
        // exceptions inside the binding are logged instead of thrown.
        setAdView(ad);
    }

    /**
     * Set Ad Details to MatrixNativeAdView
     *
     * @param listener is required
     */
    public void setAdView(@NonNull GenericNativeAd ad, @NonNull MatrixNativeAdViewListener listener) {
        // Passes a null style, so the style read from XML attributes in the constructor is used.
        // Without one, the call only logs and returns.
        setAdView(ad, null, listener);
    }


    /**
     * Apply style
     *
     * @param style TemplateStyle
     * @param options MatrixNativeAdViewOptions
     */
    private void applyStyleOptions(TemplateStyle style, MatrixNativeAdViewOptions options) {
        // Replaces any style read from XML attributes. The overrides below change, in place, the
        // option objects this style returns, so inflation in setAdView later reads the overridden
        // values.
        this.templateStyle = GenericTemplateStyle.init(context, style);

        if(options != null) {

            // Any color but the options' unset value -1 overrides the template. The same rule
            // applies to the colors below, while sizes override only when positive.
            if(options.getBackgroundColor() != -1) {
                templateStyle.setBackgroundColor(options.getBackgroundColor());
            }

            if(options.getTitleOptions() != null) {
                TextViewOptions titleOptions = templateStyle.getTitleOptions();

                float titleTextSize = options.getTitleOptions().getTextSize();
                // Example: an options title size of 0 or -1 keeps the template size, while 14
                // replaces it.
                if(titleTextSize > 0) {
                    titleOptions.setTextSize(titleTextSize);
                }

                int titleTextColor = options.getTitleOptions().getTextColor();
                if(titleTextColor != -1) {
                    titleOptions.setTextColor(titleTextColor);
                }

                // The template's current all-caps value is passed into the options' isTextAllCaps,
                // and its result is stored whatever it is.
                titleOptions.setTextAllCaps(options.getTitleOptions().isTextAllCaps(titleOptions.isTextAllCaps()));

                // A null text style in the options counts as unset and keeps the template's style.
                TextStyle titleTextStyle = options.getTitleOptions().getTextStyle();
                if(titleTextStyle != null) {
                    titleOptions.setTextStyle(titleTextStyle);
                }
            }

            if(options.getBodyOptions() != null) {
                TextViewOptions bodyOptions = templateStyle.getBodyOptions();

                float bodyTextSize = options.getBodyOptions().getTextSize();
                // Same positive-only rule as the title size: 0 or a negative value keeps the
                // template's body size.
                if(bodyTextSize > 0) {
                    bodyOptions.setTextSize(bodyTextSize);
                }

                int bodyTextColor = options.getBodyOptions().getTextColor();
                if(bodyTextColor != -1) {
                    bodyOptions.setTextColor(bodyTextColor);
                }

                bodyOptions.setTextAllCaps(options.getBodyOptions().isTextAllCaps(bodyOptions.isTextAllCaps()));

                TextStyle bodyTextStyle = options.getBodyOptions().getTextStyle();
                if(bodyTextStyle != null) {
                    bodyOptions.setTextStyle(bodyTextStyle);
                }
            }

            if(options.getCtaOptions() != null) {
                CTAButtonOptions ctaOptions = templateStyle.getCtaOptions();

                float ctaTextSize = options.getCtaOptions().getTextSize();
                // Same rules as for title and body: a positive size or a color other than -1
                // replaces the template value.
                if(ctaTextSize > 0) {
                    ctaOptions.setTextSize(ctaTextSize);
                }

                int ctaTextColor = options.getCtaOptions().getTextColor();
                if(ctaTextColor != -1) {
                    ctaOptions.setTextColor(ctaTextColor);
                }

                int ctaColor = options.getCtaOptions().getBackgroundColor();
                if(ctaColor != -1) {
                    ctaOptions.setBackgroundColor(ctaColor);
                }

                int ctaCorner = options.getCtaOptions().getCorner();
                // Corners use a looser rule than sizes because zero is accepted: an options corner
                // of 0 replaces the template corner, while -1 keeps it.
                if(ctaCorner >= 0) {
                    ctaOptions.setCorner(ctaCorner);
                }

                ctaOptions.setTextAllCaps(options.getCtaOptions().isTextAllCaps(ctaOptions.isTextAllCaps()));

                TextStyle ctaTextStyle = options.getCtaOptions().getTextStyle();
                if(ctaTextStyle != null) {
                    ctaOptions.setTextStyle(ctaTextStyle);
                }
            }
        }
    }

    /**
     * Set Ad Details to MatrixNativeAdView
     *
     * @param ad GenericNativeAd
     */
    public void setAdView(@NonNull GenericNativeAd ad) {
        // This throw reaches the caller because it comes before the try block below. adLayout must
        // have been set by setLayoutAd or by a template overload.
        if (adLayout == null) {
            throw new IllegalArgumentException("MatrixNativeAdView - layoutAd must be set");
        }

        try {
            // A View can have only one parent, and addView throws IllegalStateException otherwise,
            // so adLayout is detached before a binding adds it again.
            if (adLayout.getParent() != null) {
                ((ViewGroup) adLayout.getParent()).removeView(adLayout);
            }
        } catch (Exception e) {
        }

        try {
            // Removes whatever an earlier bind or the template inflation added, including a
            // network wrapper view, so each bind starts from an empty container.
            this.removeAllViews();
            if(adChoiceLayout != null) {
                // Hidden by default; the bindings that supply an ad choice view show it again.
                adChoiceLayout.setVisibility(GONE);
            }

            // Each listed channel maps to one bind method. A channel with no case binds nothing
            // and leaves this view empty, and a null channel makes the switch throw
            // NullPointerException, which is logged.
            switch (ad.getChannel()) {
                case AL:
                    bindApplovinAd(ad);
                    break;
                case GAD:
                    bindAdMobAd(ad);
                    break;
                case FAN:
                    bindFacebookAd(ad);
                    break;
                case MVT:
                    bindMintegralAd(ad);
                    break;
                case YM:
                    bindYmAd(ad);
                    break;
                case MP:
                    bindMopubAd(ad);
                    break;
                case DAP:
                    bindDuAd(ad);
                    break;
                case ADX:
                    bindAdxAd(ad);
                    break;
                case SMAX:
                    bindSmaxAd(ad);
                    break;
            }

        } catch (Exception e) {
            // Any exception from the switch or a binding is logged and not rethrown, so the caller
            // returns normally either way.
            CalreVelLogger.getInstance(context).log(e);
        }
    }

    /**
     * Fills the views from the network's native ad, tells the network's ad view which views are
     * its headline, body, icon and call-to-action, binds the media view into that ad view, sets
     * the native ad on it and finally wraps adLayout inside it.
     */
    private void bindAdMobAd(GenericNativeAd ad) {
        try {
            // The wrapper copies adLayout's width and height. The cast requires adLayout to carry
            // FrameLayout.LayoutParams; any other type throws ClassCastException, which is logged
            // and leaves this view empty, since nothing has been added back yet.
            FrameLayout.LayoutParams adViewLayout = new FrameLayout.LayoutParams(
                    /*width*/((FrameLayout.LayoutParams) adLayout.getLayoutParams()).width,
                    /*Height*/((FrameLayout.LayoutParams) adLayout.getLayoutParams()).height
            );

            // getDeclaredMethod looks only at methods declared by the ad's own runtime class, not
            // inherited ones. The concrete GenericNativeAd class must therefore declare
            // getNativeAd itself, or a NoSuchMethodException is logged.
            Object unifiedNativeAd = ad.getClass().getDeclaredMethod("getNativeAd").invoke(ad);

            // This binding builds no ad choice view, so the container stays hidden.
            if (adChoiceLayout != null) {
                adChoiceLayout.setVisibility(GONE);
            }

            // SDK classes are loaded by name through the context's class loader. A class that is
            // not present throws ClassNotFoundException, which is logged before any view is
            // changed.
            Class<?> unifiedNativeAdClass = context.getClassLoader().loadClass("com.google.android.gms.ads.formats.UnifiedNativeAd");
            // A null native ad skips all binding, so this view is left empty.
            if(unifiedNativeAd != null) {
                Class<?> adViewClass = context.getClassLoader().loadClass("com.google.android.gms.ads.formats.UnifiedNativeAdView");
                // The network's ad view is created with this view's context and is used as a
                // ViewGroup, which is what the addView calls at the end need.
                Object adView = adViewClass.getDeclaredConstructor(Context.class).newInstance(context);

                ((ViewGroup)adView).setLayoutParams(adViewLayout);

                /***********************************
                 * Init Method Object
                 ***********************************/
                Method setHeadlineView = adViewClass.getDeclaredMethod("setHeadlineView", View.class);
                Method setBodyView = adViewClass.getDeclaredMethod("setBodyView", View.class);
                Method setCallToActionView = adViewClass.getDeclaredMethod("setCallToActionView", View.class);
                Method setIconView = adViewClass.getDeclaredMethod("setIconView", View.class);
                Method getHeadline = unifiedNativeAdClass.getDeclaredMethod("getHeadline");
                Method getBody = unifiedNativeAdClass.getDeclaredMethod("getBody");
                Object icon = unifiedNativeAdClass.getDeclaredMethod("getIcon").invoke(unifiedNativeAd);
                Object iconDrawable;
                // An ad without an icon image gets a null drawable, which clears the icon view
                // below.
                if (icon != null) {
                    Class<?> nativeImageClass = context.getClassLoader().loadClass("com.google.android.gms.ads.formats.NativeAd$Image");
                    iconDrawable = nativeImageClass.getDeclaredMethod("getDrawable").invoke(icon);
                } else {
                    iconDrawable = null;
                }
                Method getCallToAction = unifiedNativeAdClass.getDeclaredMethod("getCallToAction");

                /***********************************
                 * Apply Title
                 ***********************************/
                if (titleView != null) {
                    titleView.setText((CharSequence) getHeadline.invoke(unifiedNativeAd));

                    if(titleClickView != null) {
                        // The view handed to the network as the headline is the title click view
                        // when set, else the title itself when its flag is true; with neither, no
                        // headline view is registered.
                        setHeadlineView.invoke(adView, titleClickView);
                    } else if(titleClickEnabled) {
                        setHeadlineView.invoke(adView, titleView);
                    }
                }

                /***********************************
                 * Apply Body
                 ***********************************/
                if (bodyView != null) {
                    bodyView.setText((CharSequence) getBody.invoke(unifiedNativeAd));

                    if(bodyClickView != null) {
                        // Same precedence as the title: body click view, then the body when
                        // bodyClickEnabled, then none.
                        setBodyView.invoke(adView, bodyClickView);
                    } else if(bodyClickEnabled) {
                        setBodyView.invoke(adView, bodyView);
                    }
                }

                /***********************************
                 * Apply Icon
                 ***********************************/
                if (iconView != null) {
                    // The icon view is registered as an asset only when a drawable exists; without
                    // one, it is cleared but not registered.
                    if (iconDrawable != null) {
                        iconView.setImageDrawable((Drawable) iconDrawable);

                        if(iconClickView != null) {
                            setIconView.invoke(adView, iconClickView);
                        } else if(iconClickEnabled) {
                            setIconView.invoke(adView, iconView);
                        }
                    } else {
                        // Both calls clear the image, so an icon from a previously bound ad does
                        // not stay visible.
                        iconView.setImageDrawable(null);
                        iconView.setImageBitmap(null);
                    }
                }

                /***********************************
                 * Apply CTA
                 ***********************************/
                if (ctaView != null) {
                    if (ctaView instanceof Button) {
                        ((Button) ctaView).setText((CharSequence) getCallToAction.invoke(unifiedNativeAd));
                    } else if (ctaView instanceof TextView) {
                        ((TextView) ctaView).setText((CharSequence) getCallToAction.invoke(unifiedNativeAd));
                    }

                    if(ctaClickView != null) {
                        setCallToActionView.invoke(adView, ctaClickView);
                    } else if(ctaClickEnabled) {
                        setCallToActionView.invoke(adView, ctaView);
                    }
                }

                /***********************************
                 * Add media view on ads view
                 ***********************************/
                if (mediaView != null) {
                    // The media view's own listener takes priority. Otherwise this view's listener
                    // is wrapped to forward loadBanner, and with neither the media view is not
                    // bound at all.
                    if(mediaView.getListener() != null) {
                        mediaView.setAdView(ad, (ViewGroup)adView, mediaInteractive, mediaClickEnabled);
                    } else if(listener != null) {
                        mediaView.setAdView(ad, (ViewGroup)adView, mediaInteractive, mediaClickEnabled, new MatrixNativeAdMediaView.Listener() {
                            @Override
                            public void loadBanner(String bannerUrl, ImageView imageView) {
                                listener.loadBanner(bannerUrl, imageView);
                            }
                        });
                    }
                }

                /***********************************
                 * set Native Ad (AdMob native ad set at the end)
                 ***********************************/
                Method setNativeAd = adViewClass.getMethod("setNativeAd", unifiedNativeAdClass);
                // getMethod also finds public inherited methods, unlike the getDeclaredMethod
                // lookups above.
                setNativeAd.invoke(adView, unifiedNativeAd);

                /***********************************
                 * Move content to ads View
                 ***********************************/
                ((ViewGroup)adView).addView(adLayout);
                // The resulting hierarchy is this view, then the network's ad view, then adLayout
                // holding the asset views registered above.
                this.addView((View) adView);
            }

        } catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
    }

    /**
     * Fills text from the network's native ad, collects clickable views in precedence order, adds
     * the network's ad choice view, binds the media view and takes its SDK media view, then adds
     * adLayout and registers it together with the clickable views.
     */
    private void bindFacebookAd(GenericNativeAd ad) {
        try {
            // The same declared-method rule as in bindAdMobAd applies: the wrapper's own class
            // must declare getNativeAd.
            Object nativeAd = ad.getClass().getDeclaredMethod("getNativeAd").invoke(ad);

            Class<?> facebookNativeAd = context.getClassLoader().loadClass("com.facebook.ads.NativeAd");
            Method getAdvertiserName = facebookNativeAd.getMethod("getAdvertiserName");
            Method getAdBodyText = facebookNativeAd.getMethod("getAdBodyText");
            Method getAdCallToAction = facebookNativeAd.getMethod("getAdCallToAction");

            Class<?> facebookMediaView = context.getClassLoader().loadClass("com.facebook.ads.MediaView");
            // The signature is resolved with the SDK's MediaView class as the second parameter
            // type, so passing null for it at invoke time still matches this method.
            Method registerForInteraction = facebookNativeAd.getMethod("registerViewForInteraction", View.class, facebookMediaView, ImageView.class, List.class);

            // A fresh list for this ad; views registered for a previous ad are dropped.
            clickableViews = new ArrayList<>();

            if (titleView != null) {
                // The title shows the advertiser name returned by the SDK.
                titleView.setText((CharSequence) getAdvertiserName.invoke(nativeAd));
                if(titleClickView != null) {
                    clickableViews.add(titleClickView);
                } else if(titleClickEnabled) {
                    clickableViews.add(titleView);
                }
            }

            if (bodyView != null) {
                bodyView.setText((CharSequence) getAdBodyText.invoke(nativeAd));
                if(bodyClickView != null) {
                    clickableViews.add(bodyClickView);
                } else if(bodyClickEnabled) {
                    clickableViews.add(bodyView);
                }
            }

            if (ctaView != null) {
                if (ctaView instanceof Button) {
                    ((Button) ctaView).setText((CharSequence) getAdCallToAction.invoke(nativeAd));
                } else if (ctaView instanceof TextView) {
                    ((TextView) ctaView).setText((CharSequence) getAdCallToAction.invoke(nativeAd));
                }

                if(ctaClickView != null) {
                    clickableViews.add(ctaClickView);
                } else if(ctaClickEnabled) {
                    clickableViews.add(ctaView);
                }
            }

            if (adChoiceLayout != null) {
                adChoiceLayout.setVisibility(VISIBLE);

                Class<?> adChoicesViewClass = context.getClassLoader().loadClass("com.facebook.ads.AdChoicesView");
                Class<?> nativeAdBaseClass = context.getClassLoader().loadClass("com.facebook.ads.NativeAdBase");
                // Built with this ad and adChoiceEnabled; the container is cleared first so only
                // one ad choice view remains after repeated binds.
                Object adChoiceView = adChoicesViewClass.getConstructor(Context.class, nativeAdBaseClass, boolean.class)
                        .newInstance(context, nativeAd, adChoiceEnabled);

                adChoiceLayout.removeAllViews();
                adChoiceLayout.addView((ViewGroup) adChoiceView);
            }

            // Stays null when no media view is set, and null is then passed as the media argument
            // at registration.
            ViewGroup fbMediaView = null;
            if (mediaView != null) {
                if(mediaView.getListener() != null) {
                    mediaView.setAdView(ad, mediaInteractive);
                } else if(listener != null) {
                    mediaView.setAdView(ad, mediaInteractive, new MatrixNativeAdMediaView.Listener() {
                        @Override
                        public void loadBanner(String bannerUrl, ImageView imageView) {
                            listener.loadBanner(bannerUrl, imageView);
                        }
                    });
                }

                // The media view is clickable only through this flag; it has no separate click
                // view.
                if (mediaClickEnabled) {
                    clickableViews.add(mediaView);
                }

                // The SDK's own media view is taken from the media view after it has been bound,
                // so the call must follow setAdView on it.
                fbMediaView = mediaView.getFbMediaView();
            }

            // adLayout is added under this view before registration, so it is already attached
            // when the network receives it.
            this.addView(adLayout);
            // Registers adLayout as the ad's view, together with the SDK media view, the icon view
            // and the collected clickable views.
            registerForInteraction.invoke(nativeAd, adLayout, fbMediaView, iconView, clickableViews);
        } catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
    }

    /**
     * Fills text and images for the YM channel, builds a clickable ad choice icon, binds the media
     * view, then registers either the whole layout or only the call-to-action as the click area.
     */
    private void bindYmAd(GenericNativeAd ad) {

        try {
            // The same declared-method rule applies: the wrapper's own class must declare
            // getCtAdvanceNative.
            Object ymNatvieAd = ad.getClass().getDeclaredMethod("getCtAdvanceNative").invoke(ad);

            Class<?> ymNatvieAdClass = context.getClassLoader().loadClass("com.cloudtech.ads.core.CTAdvanceNative");
            Method getTitle = ymNatvieAdClass.getDeclaredMethod("getTitle");
            Method getDesc = ymNatvieAdClass.getDeclaredMethod("getDesc");
            Method getIconUrl = ymNatvieAdClass.getDeclaredMethod("getIconUrl");
            Method getButtonStr = ymNatvieAdClass.getDeclaredMethod("getButtonStr");
            Method getAdChoiceIconUrl = ymNatvieAdClass.getDeclaredMethod("getAdChoiceIconUrl");
            Method getAdChoiceLinkUrl = ymNatvieAdClass.getDeclaredMethod("getAdChoiceLinkUrl");
            Method registeADClickArea = ymNatvieAdClass.getDeclaredMethod("registeADClickArea", View.class);

            if (adChoiceLayout != null) {
                adChoiceLayout.setVisibility(VISIBLE);

                // The ad choice is a plain ImageView: the listener loads its image, and a click
                // opens the ad choice link read below.
                ImageView adChoiceIcon = new ImageView(context);
                adChoiceIcon.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                // Read once here and captured by the click listener, so a later change on the SDK
                // side is not seen by this icon.
                String adLink = (String) getAdChoiceLinkUrl.invoke(ymNatvieAd);
                adChoiceIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A null or empty link makes the click do nothing.
                            if (!TextUtils.isEmpty(adLink)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(adLink));
                                // The context may not be an Activity, and starting an activity
                                // from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        } catch (Exception e) {
                            CalreVelLogger.getInstance(context).log(e);
                        }
                    }
                });
                // Without a listener the icon is still added, but with no image.
                if(listener != null) {
                    listener.loadAdChoice((String) getAdChoiceIconUrl.invoke(ymNatvieAd), adChoiceIcon);
                }

                adChoiceLayout.removeAllViews();
                adChoiceLayout.addView(adChoiceIcon);
            }

            // No per-element click registration happens in this binding; clicks are decided only
            // at the end.
            if (titleView != null) {
                titleView.setText((CharSequence) getTitle.invoke(ymNatvieAd));
            }

            if (bodyView != null) {
                bodyView.setText((CharSequence) getDesc.invoke(ymNatvieAd));
            }

            if (iconView != null) {
                // The icon URL goes to the listener to load; with no listener the icon view keeps
                // whatever image it had.
                if(listener != null) {
                    listener.loadIcon((String) getIconUrl.invoke(ymNatvieAd), iconView);
                }
            }

            if (ctaView != null) {
                if (ctaView instanceof Button) {
                    ((Button) ctaView).setText((CharSequence) getButtonStr.invoke(ymNatvieAd));
                } else if (ctaView instanceof TextView) {
                    ((TextView) ctaView).setText((CharSequence) getButtonStr.invoke(ymNatvieAd));
                }
            }

            if (mediaView != null) {
                // The same listener priority as in the other bindings; this channel's media call
                // takes no interactive or click flags.
                if(mediaView.getListener() != null) {
                    mediaView.setAdView(ad);
                } else if(listener != null) {
                    mediaView.setAdView(ad, new MatrixNativeAdMediaView.Listener() {
                        @Override
                        public void loadBanner(String bannerUrl, ImageView imageView) {
                            listener.loadBanner(bannerUrl, imageView);
                        }
                    });
                }
            }

            // Clicks follow a different rule from the per-element bindings. A title click view or
            // an enabled title makes the whole adLayout the click area; otherwise the CTA click
            // view, or the CTA when its flag is true, is registered. Example: setAdTitle(title,
            // false) with the CTA flag true registers only ctaView.
            this.addView(adLayout);
            if(titleClickView != null) {
                registeADClickArea.invoke(ymNatvieAd, adLayout);
            } else if(titleClickEnabled) {
                registeADClickArea.invoke(ymNatvieAd, adLayout);
            } else {
                if(ctaClickView != null) {
                    // The explicit Object array is the varargs argument array of invoke, holding
                    // the single View parameter.
                    registeADClickArea.invoke(ymNatvieAd, new Object[] {ctaClickView});
                } else if(ctaClickEnabled) {
                    registeADClickArea.invoke(ymNatvieAd, new Object[] {ctaView});
                }
            }

        } catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
    }

    /**
     * Reads text and the icon URL from the campaign, binds the media view, then registers either
     * adLayout or only the call-to-action view with the native handler, using the same
     * title-then-CTA rule as bindYmAd.
     */
    private void bindMintegralAd(GenericNativeAd ad) {
        try {
            // Both objects come from the wrapper ad and are needed together, because registerView
            // takes a view and the campaign.
            Object mvtNativeHandler = ad.getClass().getDeclaredMethod("getMtgNativeHandler").invoke(ad);
            Object campaign = ad.getClass().getDeclaredMethod("getCampaign").invoke(ad);

            Class<?> mintegralCamponClass = context.getClassLoader().loadClass("com.mintegral.msdk.out.Campaign");
            Method getAppName = mintegralCamponClass.getDeclaredMethod("getAppName");
            Method getAppDesc = mintegralCamponClass.getDeclaredMethod("getAppDesc");
            Method getIconUrl = mintegralCamponClass.getDeclaredMethod("getIconUrl");
            Method getAdCall = mintegralCamponClass.getDeclaredMethod("getAdCall");

            Class<?> nativeHandler = context.getClassLoader().loadClass("com.mintegral.msdk.out.MtgNativeHandler");
            // Resolved with the Campaign class as the second parameter type, so the campaign
            // object passed at invoke time must be an instance of it.
            Method registerView = nativeHandler.getDeclaredMethod("registerView", View.class, mintegralCamponClass);

            clickableViews = new ArrayList<>();

            if (titleView != null) {
                titleView.setText((CharSequence) getAppName.invoke(campaign));
            }

            if (bodyView != null) {
                bodyView.setText((CharSequence) getAppDesc.invoke(campaign));
            }

            if (iconView != null) {
                if(listener != null) {
                    // The icon URL goes to the listener; with no listener nothing is loaded.
                    listener.loadIcon((String) getIconUrl.invoke(campaign), iconView);
                }
            }

            if (ctaView != null) {
                if (ctaView instanceof Button) {
                    ((Button) ctaView).setText((CharSequence) getAdCall.invoke(campaign));
                } else if (ctaView instanceof TextView) {
                    ((TextView) ctaView).setText((CharSequence) getAdCall.invoke(campaign));
                }
            }

            if (mediaView != null) {
                if(mediaView.getListener() != null) {
                    mediaView.setAdView(ad, mediaInteractive);
                } else if(listener != null) {
                    mediaView.setAdView(ad, mediaInteractive, new MatrixNativeAdMediaView.Listener() {
                        @Override
                        public void loadBanner(String bannerUrl, ImageView imageView) {
                            listener.loadBanner(bannerUrl, imageView);
                        }
                    });
                }
            }

            this.addView(adLayout);
            // Example: with the title click flag true, adLayout is registered with the campaign;
            // with it false and no title click view, registration falls to the CTA click view or
            // the CTA.
            if(titleClickView != null) {
                registerView.invoke(mvtNativeHandler, adLayout, campaign);
            } else if(titleClickEnabled) {
                registerView.invoke(mvtNativeHandler, adLayout, campaign);
            } else {
                if(ctaClickView != null) {
                    // The explicit Object array carries both arguments, view first and campaign
                    // second, in the order of the resolved signature.
                    registerView.invoke(mvtNativeHandler, new Object[] {ctaClickView, campaign});
                } else if(ctaClickEnabled) {
                    registerView.invoke(mvtNativeHandler, new Object[] {ctaView, campaign});
                }
            }
        } catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
    }

    /**
     * Fills text and the icon from the network's native ad and binds the media view. It handles
     * clicks itself: a click on adLayout calls the wrapper ad's launchClickTarget.
     */
    private void bindApplovinAd(GenericNativeAd ad) {
        try {
            Method getAdObject = ad.getClass().getDeclaredMethod("getNativeAd");
            // Resolved before any view is touched and captured by the click listener below; a
            // wrapper class that does not declare it fails here, before text is set.
            Method launchClickTarget = ad.getClass().getDeclaredMethod("launchClickTarget");

            Object alNativeAd = getAdObject.invoke(ad);

            Class<?> appLovinNativeAdClass = context.getClassLoader().loadClass("com.applovin.nativeAds.AppLovinNativeAd");

            Method getTitle = appLovinNativeAdClass.getDeclaredMethod("getTitle");
            Method getDescriptionText = appLovinNativeAdClass.getDeclaredMethod("getDescriptionText");
            Method getIconUrl = appLovinNativeAdClass.getDeclaredMethod("getIconUrl");
            Method getCtaText = appLovinNativeAdClass.getDeclaredMethod("getCtaText");

            if(titleView != null) {
                this.titleView.setText((CharSequence) getTitle.invoke(alNativeAd));
            }

            if(bodyView != null) {
                this.bodyView.setText((CharSequence) getDescriptionText.invoke(alNativeAd));
            }

            if(iconView != null) {
                if(this.listener != null) {
                    // The icon URL is handed to the listener together with the icon view; nothing
                    // is loaded without a listener.
                    this.listener.loadIcon((String) getIconUrl.invoke(alNativeAd), this.iconView);
                }
            }

            if(ctaView != null) {
                if(ctaView instanceof Button) {
                    ((Button)this.ctaView).setText((CharSequence) getCtaText.invoke(alNativeAd));
                } else if(ctaView instanceof TextView) {
                    ((TextView)this.ctaView).setText((CharSequence) getCtaText.invoke(alNativeAd));
                }
            }

            if(mediaView != null) {
                // The same listener priority as elsewhere; this channel's media call takes no
                // interactive flag.
                if(mediaView.getListener() != null) {
                    mediaView.setAdView(ad);
                } else if(listener != null) {
                    mediaView.setAdView(ad, new MatrixNativeAdMediaView.Listener() {
                        @Override
                        public void loadBanner(String bannerUrl, ImageView imageView) {
                            listener.loadBanner(bannerUrl, imageView);
                        }
                    });
                }
            }

            this.addView(adLayout);
            // Replaces any click listener already set on adLayout. Per-element click views and
            // flags are not read by this binding.
            this.adLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Failures during the click are logged inside the listener, since they
                        // happen after setAdView has returned.
                        launchClickTarget.invoke(ad);
                    } catch (Exception e) {
                        CalreVelLogger.getInstance(context).log(e);
                    }
                }
            });

        } catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
    }

    /**
     * Fills no view itself. It describes the layout to the SDK by view id through a ViewBinder
     * built with the builder's fluent setters, and registers a static renderer made from that
     * binder with the MoPubNative object taken from the wrapper ad.
     */
    private void bindMopubAd(GenericNativeAd ad) {
        try {
            Object moPubNative = ad.getClass().getDeclaredMethod("getMoPubNative").invoke(ad);

            Class<?> viewBinderClass = context.getClassLoader().loadClass("com.mopub.nativeads.ViewBinder");
            Class<?> viewBinderBuilderClass = context.getClassLoader().loadClass("com.mopub.nativeads.ViewBinder$Builder");
            Class<?> staticNativeAdRendererClass = context.getClassLoader().loadClass("com.mopub.nativeads.MoPubStaticNativeAdRenderer");
            Class<?> moPubNativeClass = context.getClassLoader().loadClass("com.mopub.nativeads.MoPubNative");

            // The builder setters are resolved with Integer parameters; invoke autoboxes the int
            // ids passed below.
            Method mainImageId = viewBinderBuilderClass.getDeclaredMethod("mainImageId", Integer.class);
            Method iconImageId = viewBinderBuilderClass.getDeclaredMethod("iconImageId", Integer.class);
            Method titleId = viewBinderBuilderClass.getDeclaredMethod("titleId", Integer.class);
            Method textId = viewBinderBuilderClass.getDeclaredMethod("textId", Integer.class);
            Method callToActionId = viewBinderBuilderClass.getDeclaredMethod("callToActionId", Integer.class);
            Method viewBinderBuilderBuild = viewBinderBuilderClass.getDeclaredMethod("build");

            // adLayout's id is given to the builder's constructor. Ids come from getId, which
            // returns View.NO_ID for a view without an id.
            Object instanceViewBinderBuilder = viewBinderBuilderClass.getDeclaredConstructor(Integer.class).newInstance(adLayout.getId());
            // Each setter returns a builder, which is reassigned so the next call works on the
            // returned object.
            if (mediaView != null) {
                // The media view's banner ImageView is the view bound as the main image.
                instanceViewBinderBuilder = mainImageId.invoke(instanceViewBinderBuilder, mediaView.getIvAdBanner().getId());
            }

            if (iconView != null) {
                instanceViewBinderBuilder = iconImageId.invoke(instanceViewBinderBuilder, iconView.getId());
            }

            if (titleView != null) {
                instanceViewBinderBuilder = titleId.invoke(instanceViewBinderBuilder, titleView.getId());
            }

            if (bodyView != null) {
                instanceViewBinderBuilder = textId.invoke(instanceViewBinderBuilder, bodyView.getId());
            }

            if (ctaView != null) {
                // A Button call-to-action is rejected for this channel even though
                // setAdCallToAction accepts it. The throw is caught below and logged, and no
                // renderer is registered.
                if (ctaView instanceof Button) {
                    throw new IllegalArgumentException("MoPub CallToAction must be TextView");
                } else {
                    instanceViewBinderBuilder = callToActionId.invoke(instanceViewBinderBuilder, ctaView.getId());
                }
            }

            Object instanceViewBinder = viewBinderBuilderBuild.invoke(instanceViewBinderBuilder);

            // The renderer is created from the built binder through its constructor taking the
            // ViewBinder class.
            Object instanceAdRender = staticNativeAdRendererClass.getDeclaredConstructor(viewBinderClass).newInstance(instanceViewBinder);

            Method registerAdRenderer = moPubNativeClass.getDeclaredMethod("registerAdRenderer", staticNativeAdRendererClass);
            registerAdRenderer.invoke(moPubNative, instanceAdRender);

        } catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
    }

    /**
     * Fills text, loads the icon through the listener and collects clickable views, then registers
     * either adLayout with the list or a single call-to-action view, depending on the title click
     * settings.
     */
    private void bindDuAd(GenericNativeAd ad) {
        try {
            Class<?> duNativeAdClass = context.getClassLoader().loadClass("com.duapps.ad.DuNativeAd");

            Object duNativeAd = ad.getClass().getDeclaredMethod("getNativeAd").invoke(ad);

            Method getTitle = duNativeAdClass.getDeclaredMethod("getTitle");
            Method getShortDesc = duNativeAdClass.getDeclaredMethod("getShortDesc");
            Method getIconUrl = duNativeAdClass.getDeclaredMethod("getIconUrl");
            Method getCallToAction = duNativeAdClass.getDeclaredMethod("getCallToAction");
            // Two overloads of registerViewForInteraction are resolved by parameter types: one
            // taking a single view and one taking a view and a list.
            Method registerViewForInteraction = duNativeAdClass.getDeclaredMethod("registerViewForInteraction", View.class);
            Method registerViewsForInteraction = duNativeAdClass.getDeclaredMethod("registerViewForInteraction", View.class, List.class);

            clickableViews = new ArrayList<>();

            if (titleView != null) {
                titleView.setText((CharSequence) getTitle.invoke(duNativeAd));
                if(titleClickView != null) {
                    clickableViews.add(titleClickView);
                } else if(titleClickEnabled) {
                    clickableViews.add(titleView);
                }
            }

            if (bodyView != null) {
                bodyView.setText((CharSequence) getShortDesc.invoke(duNativeAd));
                if(bodyClickView != null) {
                    clickableViews.add(bodyClickView);
                } else if(bodyClickEnabled) {
                    clickableViews.add(bodyView);
                }
            }

            if (iconView != null) {
                if(listener != null) {
                    // The icon is added to the click list whether or not a listener loaded its
                    // image.
                    this.listener.loadIcon((String) getIconUrl.invoke(duNativeAd), this.iconView);
                }

                if(iconClickView != null) {
                    clickableViews.add(iconClickView);
                } else if(iconClickEnabled) {
                    clickableViews.add(iconView);
                }
            }

            if (ctaView != null) {
                if (ctaView instanceof Button) {
                    ((Button) ctaView).setText((CharSequence) getCallToAction.invoke(duNativeAd));
                } else if (ctaView instanceof TextView) {
                    ((TextView) ctaView).setText((CharSequence) getCallToAction.invoke(duNativeAd));
                }

                if (ctaClickView != null) {
                    clickableViews.add(ctaClickView);
                } else if (ctaClickEnabled) {
                    clickableViews.add(ctaView);
                }
            }

            if (mediaView != null) {
                if(mediaView.getListener() != null) {
                    mediaView.setAdView(ad, mediaInteractive);
                } else if(listener != null) {
                    mediaView.setAdView(ad, mediaInteractive, new MatrixNativeAdMediaView.Listener() {
                        @Override
                        public void loadBanner(String bannerUrl, ImageView imageView) {
                            listener.loadBanner(bannerUrl, imageView);
                        }
                    });
                }

                // The media view joins the click list only through mediaClickEnabled.
                if(mediaClickEnabled) {
                    clickableViews.add(mediaView);
                }
            }

            this.addView(adLayout);
            // With a title click view or an enabled title, adLayout is registered together with
            // the whole collected list. Otherwise only the CTA click view, or the CTA when its
            // flag is true, is registered alone, and the collected list is not passed.
            if(titleClickView != null) {
                registerViewsForInteraction.invoke(duNativeAd, adLayout, clickableViews);
            } else if(titleClickEnabled) {
                registerViewsForInteraction.invoke(duNativeAd, adLayout, clickableViews);
            } else {
                if(ctaClickView != null) {
                    registerViewForInteraction.invoke(duNativeAd, ctaClickView);
                } else if(ctaClickEnabled) {
                    registerViewForInteraction.invoke(duNativeAd, ctaView);
                }
            }

        } catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
    }

    /**
     * Fills text, loads the icon, collects clickable views in the same precedence order as
     * bindFacebookAd, binds the media view and registers adLayout with the list.
     */
    private void bindAdxAd(GenericNativeAd ad) {
        try {
            Object adxNativeAd = ad.getClass().getDeclaredMethod("getNativeAd").invoke(ad);

            Class<?> adxNativeAdClass = context.getClassLoader().loadClass("com.adx.app.nativead.NativeAd");
            Method getAdTitle = adxNativeAdClass.getDeclaredMethod("getAdTitle");
            Method getAdBody = adxNativeAdClass.getDeclaredMethod("getAdBody");
            Method getAdIconUrl = adxNativeAdClass.getDeclaredMethod("getAdIconUrl");
            Method getAdCta = adxNativeAdClass.getDeclaredMethod("getAdCta");
            adxNativeAdClass.getDeclaredMethod("getAdRating");
            Method registerViewForInteraction = adxNativeAdClass.getDeclaredMethod("registerViewForInteraction", View.class, List.class);

            clickableViews = new ArrayList<>();

            if (titleView != null) {
                titleView.setText((CharSequence) getAdTitle.invoke(adxNativeAd));
                if(titleClickView != null) {
                    clickableViews.add(titleClickView);
                } else if(titleClickEnabled) {
                    clickableViews.add(titleView);
                }
            }

            if (bodyView != null) {
                bodyView.setText((CharSequence) getAdBody.invoke(adxNativeAd));
                if(bodyClickView != null) {
                    clickableViews.add(bodyClickView);
                } else if(bodyClickEnabled) {
                    clickableViews.add(bodyView);
                }
            }

            // The icon is loaded and added to the click list only when a listener exists; without
            // one the icon view is neither updated nor clickable.
            if (iconView != null && listener != null) {
                this.listener.loadIcon((String) getAdIconUrl.invoke(adxNativeAd), this.iconView);

                if(iconClickView != null) {
                    clickableViews.add(iconClickView);
                } else if(iconClickEnabled) {
                    clickableViews.add(iconView);
                }
            }

            if (ctaView != null) {
                if (ctaView instanceof Button) {
                    ((Button) ctaView).setText((CharSequence) getAdCta.invoke(adxNativeAd));
                } else if (ctaView instanceof TextView) {
                    ((TextView) ctaView).setText((CharSequence) getAdCta.invoke(adxNativeAd));
                }

                if (ctaClickView != null) {
                    clickableViews.add(ctaClickView);
                } else if (ctaClickEnabled) {
                    clickableViews.add(ctaView);
                }
            }

            if (mediaView != null) {
                // The same listener priority as elsewhere; this channel's media call takes no
                // interactive flag.
                if(mediaView.getListener() != null) {
                    mediaView.setAdView(ad);
                } else if(listener != null) {
                    mediaView.setAdView(ad, new MatrixNativeAdMediaView.Listener() {
                        @Override
                        public void loadBanner(String bannerUrl, ImageView imageView) {
                            listener.loadBanner(bannerUrl, imageView);
                        }
                    });
                }

                if(mediaClickEnabled) {
                    clickableViews.add(mediaView);
                }
            }

            this.addView(adLayout);
            // adLayout is attached under this view before it is registered with the collected
            // list.
            registerViewForInteraction.invoke(adxNativeAd, adLayout, clickableViews);

        } catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
    }

    /**
     * Reads text, icon URL and CTA label from the ad item inside the native ad, collects clickable
     * views, adds the network's logo as the ad choice view, binds the media view, and registers
     * the collected views as an array.
     */
    private void bindSmaxAd(GenericNativeAd ad) {
        try {
            Object smaxNativeAd = ad.getClass().getDeclaredMethod("getNativeAd").invoke(ad);

            Class<?> smaxNativeAdClass = context.getClassLoader().loadClass("com.smax.appkit.nativead.AppKitNative");
            Method getAdItem = smaxNativeAdClass.getDeclaredMethod("getAdItem");
            // Resolved with View[].class because the SDK method takes an array of views.
            Method registerInteractionViews = smaxNativeAdClass.getDeclaredMethod("registerInteractionViews", View[].class);

            // Text, icon URL and CTA label all come from this item, not from the native ad object
            // itself.
            Object adItem = getAdItem.invoke(smaxNativeAd);

            Class<?> smaxAdItemClass = context.getClassLoader().loadClass("com.smax.appkit.model.AdItem");
            Method getTitle = smaxAdItemClass.getDeclaredMethod("getTitle");
            Method getDesc = smaxAdItemClass.getDeclaredMethod("getDesc");
            Method getIcon = smaxAdItemClass.getDeclaredMethod("getIcon");
            Method getCta = smaxAdItemClass.getDeclaredMethod("getCta");

            clickableViews = new ArrayList<>();

            if (titleView != null) {
                titleView.setText((CharSequence) getTitle.invoke(adItem));
                if(titleClickView != null) {
                    clickableViews.add(titleClickView);
                } else if(titleClickEnabled) {
                    clickableViews.add(titleView);
                }
            }

            if (bodyView != null) {
                bodyView.setText((CharSequence) getDesc.invoke(adItem));
                if(bodyClickView != null) {
                    clickableViews.add(bodyClickView);
                } else if(bodyClickEnabled) {
                    clickableViews.add(bodyView);
                }
            }

            // As in bindAdxAd, the icon is loaded and made clickable only when a listener exists.
            if (iconView != null && listener != null) {
                this.listener.loadIcon((String) getIcon.invoke(adItem), this.iconView);

                if(iconClickView != null) {
                    clickableViews.add(iconClickView);
                } else if(iconClickEnabled) {
                    clickableViews.add(iconView);
                }
            }

            if (ctaView != null) {
                if (ctaView instanceof Button) {
                    ((Button) ctaView).setText((CharSequence) getCta.invoke(adItem));
                } else if (ctaView instanceof TextView) {
                    ((TextView) ctaView).setText((CharSequence) getCta.invoke(adItem));
                }

                if (ctaClickView != null) {
                    clickableViews.add(ctaClickView);
                } else if (ctaClickEnabled) {
                    clickableViews.add(ctaView);
                }
            }

            if (adChoiceLayout != null) {
                adChoiceLayout.setVisibility(VISIBLE);

                Class<?> smaxAdChoiceViewClass = context.getClassLoader().loadClass("com.smax.views.info.AppKitLogo");

                // The logo view is created through its (Context, AttributeSet) constructor with
                // null attributes; AttributeSet is loaded by name only to state that parameter
                // type.
                ViewGroup adChoiceView = (ViewGroup) smaxAdChoiceViewClass.getConstructor(Context.class, context.getClassLoader().loadClass("android.util.AttributeSet")).newInstance(context, null);
                adChoiceView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                // Clearing first keeps only one logo in the container after repeated binds.
                adChoiceLayout.removeAllViews();
                adChoiceLayout.addView(adChoiceView);
            }

            if (mediaView != null) {
                if(mediaView.getListener() != null) {
                    mediaView.setAdView(ad);
                } else if(listener != null) {
                    mediaView.setAdView(ad, new MatrixNativeAdMediaView.Listener() {
                        @Override
                        public void loadBanner(String bannerUrl, ImageView imageView) {
                            listener.loadBanner(bannerUrl, imageView);
                        }
                    });
                }

                // The media view joins the click array only through mediaClickEnabled.
                if(mediaClickEnabled) {
                    clickableViews.add(mediaView);
                }
            }

            this.addView(adLayout);
            // The View array is wrapped in an Object array because invoke takes varargs Object.
            // Passed bare, the View array would be taken as the argument list itself, each view
            // becoming a separate argument, and the call would fail on argument count unless
            // exactly one view was collected.
            registerInteractionViews.invoke(smaxNativeAd, new Object[] {clickableViews.toArray(new View[] {})});

        } catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
    }
}
