/*
 * Shows a dialog with a header (icon, title, background color), a clickable body (icon, text), a
 * close icon, and a native ad template placed in a placeholder and kept hidden until an ad
 * arrives. Builder collects the settings, and build() runs the constructor, which inflates and
 * wires the views and, when ad options were given, builds and loads the ad with this object as its
 * listener. The ad's earlier listener is kept, and every ad callback is forwarded to it. When the
 * ad loads, onAdLoaded layers the dialog options over the template style, styles title, body and
 * call-to-action, reveals the ad view and binds the ad to it. showDialog shows the dialog, first
 * running initDialog again when no dialog exists yet.
 */
package com.calrevel.nativead.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;

import com.calrevel.CalreVelLogger;
import com.calrevel.Channel;
import com.calrevel.nativead.GenericNativeAd;
import com.calrevel.nativead.MatrixNativeAd;
import com.calrevel.nativead.MatrixNativeAdListener;
import com.calrevel.nativead.MatrixNativeAdMediaView;
import com.calrevel.nativead.MatrixNativeAdView;
import com.calrevel.nativead.MatrixNativeAdViewListener;
import com.calrevel.nativead.TextStyle;
import com.calrevel.nativead.template.GenericTemplateStyle;
import com.calrevel.nativead.template.TemplateStyle;
import com.calrevel.nativead.template.option.CTAButtonOptions;
import com.calrevel.nativead.template.option.TextViewOptions;
import com.calrevel.util.DrawableUtil;
import com.calrevel.util.ResourceUtil;

/**
 * Popup Template Dialog view provides HeaderView, BodyView and ActionView
 */

public class MatrixNativeAdDialog implements MatrixNativeAdListener {
      /**
       * Created as the last step of initDialog, so it stays null whenever initDialog throws before
       * reaching that step.
       */
      private Dialog dialog;
    private Context context;
    private View dialogView;
    private MatrixNativeAd nativeAd;
    /**
     * The listener the ad carried before this object replaced it; each ad callback is passed on to
     * it when it is not null.
     */
    private MatrixNativeAdListener listener;
    /**
     * Built from builder.dialogStyle in initDialog, then changed in place by applyDialogOptions on
     * each ad load.
     */
    private GenericTemplateStyle templateStyle;
    private Builder builder;

    private MatrixNativeAdDialog(Builder dialogBuilder) {
        // Any exception from initDialog is logged and swallowed, so build() still returns an
        // instance; for example, a missing dialogStyle leaves dialog null, and showDialog then
        // calls initDialog again outside any catch.
        try {
            builder = dialogBuilder;
            // context is assigned before initDialog so the logger in the catch block receives it.
            context = builder.context;
            initDialog();
        }catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
    }

    private void initDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent; the AlertDialog receives it through setView at the end.
        dialogView = inflater.inflate(ResourceUtil.getLayoutId(context, "layout_dialog_template"), null, false);

        // Checked only after the dialog layout is inflated; the exception ends initDialog before
        // any listener or ad is set up.
        if (builder.dialogStyle == null) {
            throw new IllegalStateException("Must set MatrixNativeAdDialogOptions dialogStyle");
        }

        templateStyle = GenericTemplateStyle.init(context, builder.dialogStyle);

        ViewGroup adContainer = dialogView.findViewById(ResourceUtil.getId(context, "ad_placeholder"));
        View adView = inflater.inflate(templateStyle.getLayout(), null, false);
        // The template stays GONE here; onAdLoaded makes the view with id
        // native_ad_container_layout visible once an ad has loaded.
        adView.setVisibility(View.GONE);
        adContainer.addView(adView);

        AppCompatImageView closeButton = dialogView.findViewById(ResourceUtil.getId(context, "iv_icon_close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close listener runs before the dialog is dismissed, and any exception in
                // either step is logged so the click cannot crash the app.
                try{
                    if (builder != null && builder.actionCloseListener != null) {
                        builder.actionCloseListener.onActionClose();
                    }

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }catch (Exception e) {
                    CalreVelLogger.getInstance(context).log(e);
                }
            }
        });

        // The body view acts as the enter button: its listener fires first, then the dialog is
        // dismissed, the same order as the close icon.
        View buttonView = dialogView.findViewById(ResourceUtil.getId(context, "view_body"));
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (builder != null && builder.actionEnterListener != null) {
                        builder.actionEnterListener.onActionEnter();
                    }

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }catch (Exception e) {
                    CalreVelLogger.getInstance(context).log(e);
                }
            }
        });
        
        // Variables are tied to ids as written: actionIcon gets the header icon id and
        // actionHeaderIcon gets the body icon id.
        AppCompatImageView actionIcon = dialogView.findViewById(ResourceUtil.getId(context, "iv_header_icon"));
        View actionHeaderView = dialogView.findViewById(ResourceUtil.getId(context, "view_header"));
        AppCompatImageView actionHeaderIcon = dialogView.findViewById(ResourceUtil.getId(context, "iv_body_icon"));
        TextView actionHeaderTitle = dialogView.findViewById(ResourceUtil.getId(context, "tv_header_title"));
        TextView actionContent = dialogView.findViewById(ResourceUtil.getId(context, "tv_body_content"));

        // Icons and colors are applied even when never set on the Builder, in which case the int
        // fields are 0 and 0 is passed through.
        actionIcon.setImageResource(builder.headerIcon);

        actionHeaderView.setBackgroundColor(builder.headerBackgroundColor);

        actionHeaderIcon.setImageResource(builder.bodyIcon);

        actionHeaderTitle.setTextColor(builder.headerTitleColor);

        // Without a header title the layout's own text is left in place.
        if (builder.headerTitle != null) {
            actionHeaderTitle.setText(builder.headerTitle);
        }

        // When both body forms were set, the String wins and the Spanned is ignored.
        if (builder.bodyContent != null) {
            actionContent.setText(builder.bodyContent);
        } else if (builder.bodySpanned != null) {
            actionContent.setText(builder.bodySpanned);
        }

        if (builder.matrixAdOptions != null) {
            // The previous listener is read before this object replaces it, and load() runs only
            // after the swap, so callbacks from this load reach this object.
            nativeAd = builder.matrixAdOptions.build();
            listener = nativeAd.getListener();
            nativeAd.setListener(this);
            nativeAd.load();
        }

        dialogBuilder.setView(dialogView);
        // With no ad options no ad is loaded, and the template placeholder stays hidden.
        dialog = dialogBuilder.create();
    }

    /**
     * Copies each set value from the dialog options onto templateStyle; null options leave the
     * template defaults unchanged.
     */
    private void applyDialogOptions(MatrixNativeAdDialogOptions dialogOptions) {

        if (dialogOptions == null) {
            return;
        }

        // Negative sizes mean "not set" and are skipped. For colors only -1, the options' unset
        // value, is skipped, since every opaque color is negative too.
        if (dialogOptions.getBackgroundColor() != -1) {
            templateStyle.setBackgroundColor(dialogOptions.getBackgroundColor());
        }

        // Title, body and CTA groups are each optional, and a missing group keeps the template's
        // values for that part.
        if (dialogOptions.getTitleOptions() != null) {
            TextViewOptions titleOptions = templateStyle.getTitleOptions();

            float textSize = dialogOptions.getTitleOptions().getTextSize();
            if (textSize >= 0) {
                titleOptions.setTextSize(textSize);
            }

            int textColor = dialogOptions.getTitleOptions().getTextColor();
            if (textColor != -1) {
                titleOptions.setTextColor(textColor);
            }
            // The template's current all-caps value is passed in and the result is always written
            // back, so this setting is written on every call even when nothing else in the group
            // is set.
            boolean textAllCaps = dialogOptions.getTitleOptions().isTextAllCaps(titleOptions.isTextAllCaps());
            titleOptions.setTextAllCaps(textAllCaps);

            TextStyle textStyle = dialogOptions.getTitleOptions().getTextStyle();
            if (textStyle != null) {
                titleOptions.setTextStyle(textStyle);
            }
        }

        if (dialogOptions.getBodyOptions() != null) {
            TextViewOptions bodyOptions = templateStyle.getBodyOptions();

            // A size of 0 counts as set and is applied; only negative sizes are skipped.
            float textSize = dialogOptions.getBodyOptions().getTextSize();
            if (textSize >= 0) {
                bodyOptions.setTextSize(textSize);
            }

            int textColor = dialogOptions.getBodyOptions().getTextColor();
            if (textColor != -1) {
                bodyOptions.setTextColor(textColor);
            }

            boolean textAllCaps = dialogOptions.getBodyOptions().isTextAllCaps(bodyOptions.isTextAllCaps());
            bodyOptions.setTextAllCaps(textAllCaps);

            TextStyle textStyle = dialogOptions.getBodyOptions().getTextStyle();
            if (textStyle != null) {
                bodyOptions.setTextStyle(textStyle);
            }
        }

        // Size and corner use a negative value as "not set", and the colors -1, the same as for
        // title and body.
        if (dialogOptions.getCtaOptions() != null) {
            // Besides the text settings shared with title and body, the CTA group also carries a
            // background color and a corner value.
            CTAButtonOptions ctaOptions = templateStyle.getCtaOptions();

            float textSize = dialogOptions.getCtaOptions().getTextSize();
            if (textSize >= 0) {
                ctaOptions.setTextSize(textSize);
            }

            int textColor = dialogOptions.getCtaOptions().getTextColor();
            if (textColor != -1) {
                ctaOptions.setTextColor(textColor);
            }

            int backgroundColor = dialogOptions.getCtaOptions().getBackgroundColor();
            if (backgroundColor != -1) {
                ctaOptions.setBackgroundColor(backgroundColor);
            }

            // A corner of 0 is applied, so square corners can be requested explicitly.
            int corner = dialogOptions.getCtaOptions().getCorner();
            if (corner >= 0) {
                ctaOptions.setCorner(corner);
            }

            boolean textAllCaps = dialogOptions.getCtaOptions().isTextAllCaps(ctaOptions.isTextAllCaps());
            ctaOptions.setTextAllCaps(textAllCaps);

            TextStyle textStyle = dialogOptions.getCtaOptions().getTextStyle();
            if (textStyle != null) {
                ctaOptions.setTextStyle(textStyle);
            }
        }
    }

    @Override
    public void onAdClicked(GenericNativeAd nativeAd) {
        // Click, failure and impression callbacks are only relayed; this class adds no handling of
        // its own for them.
        if (listener != null) {
            listener.onAdClicked(nativeAd);
        }
    }

    @Override
    public void onAdFailedToLoad(GenericNativeAd nativeAd, Channel channel, String message, int error) {
        if (listener != null) {
            listener.onAdFailedToLoad(nativeAd, channel, message, error);
        }
    }

    @Override
    public void onAdImpression(GenericNativeAd nativeAd) {
        if (listener != null) {
            listener.onAdImpression(nativeAd);
        }
    }

    @Override
    public void onAdLoaded(GenericNativeAd nativeAd) {
        // All ad views are looked up in the dialog view again on each load rather than kept in
        // fields.
        final MatrixNativeAdView adView = dialogView.findViewById(ResourceUtil.getId(context, "native_ad_container_layout"));

        View adContainerLayout = dialogView.findViewById(ResourceUtil.getId(context, "native_ad_content_layout"));
        ViewGroup adChoice = dialogView.findViewById(ResourceUtil.getId(context, "native_ad_ad_choice_layout"));
        ViewGroup adInnerContainer = dialogView.findViewById(ResourceUtil.getId(context, "native_ad_root_layout"));
        ImageView icon = dialogView.findViewById(ResourceUtil.getId(context, "native_ad_icon_view"));
        TextView title = dialogView.findViewById(ResourceUtil.getId(context, "native_ad_title_view"));
        TextView body = dialogView.findViewById(ResourceUtil.getId(context, "native_ad_body_view"));
        MatrixNativeAdMediaView mediaView = dialogView.findViewById(ResourceUtil.getId(context, "native_ad_media_view"));
        TextView cta = dialogView.findViewById(ResourceUtil.getId(context, "native_ad_cta_btn"));

        // Options are applied before any style values are read, so the views below reflect the
        // merged result.
        applyDialogOptions(builder.dialogOptions);

        adContainerLayout.setBackgroundColor(templateStyle.getBackgroundColor());

        TextViewOptions titleOptions = templateStyle.getTitleOptions();
        title.setTextColor(titleOptions.getTextColor());
        title.setAllCaps(titleOptions.isTextAllCaps());

        // Sizes are applied as raw pixels, not scaled units: a stored size of 42 gives 42 px text
        // on every screen density.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleOptions.getTextSize());

        // Any style other than NORMAL, BOLD or ITALIC leaves the typeface as the layout defined
        // it.
        switch (titleOptions.getTextStyle()) {
            case NORMAL:
                title.setTypeface(null, Typeface.NORMAL);
                break;
            case BOLD:
                title.setTypeface(null, Typeface.BOLD);
                break;
            case ITALIC:
                title.setTypeface(null, Typeface.ITALIC);
                break;
            default:
                break;
        }

        // Only the body view is null-checked, so a template layout without a body view is
        // tolerated here.
        if (body != null) {
            TextViewOptions bodyOptions = templateStyle.getBodyOptions();
            body.setTextColor(bodyOptions.getTextColor());
            body.setAllCaps(bodyOptions.isTextAllCaps());
            body.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyOptions.getTextSize());

            switch (bodyOptions.getTextStyle()) {
                case NORMAL:
                    body.setTypeface(null, Typeface.NORMAL);
                    break;
                case BOLD:
                    body.setTypeface(null, Typeface.BOLD);
                    break;
                case ITALIC:
                    body.setTypeface(null, Typeface.ITALIC);
                    break;
                default:
                    break;
            }
        }

        CTAButtonOptions ctaOptions = templateStyle.getCtaOptions();
        cta.setTextColor(ctaOptions.getTextColor());
        cta.setAllCaps(ctaOptions.isTextAllCaps());
        cta.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctaOptions.getTextSize());
        // The CTA background is a selector drawable made from the merged background color and
        // corner value.
        cta.setBackground(DrawableUtil.makeSelector(ctaOptions.getBackgroundColor(), ctaOptions.getCorner()));

        switch (ctaOptions.getTextStyle()) {
            case NORMAL:
                cta.setTypeface(null, Typeface.NORMAL);
                break;
            case BOLD:
                cta.setTypeface(null, Typeface.BOLD);
                break;
            case ITALIC:
                cta.setTypeface(null, Typeface.ITALIC);
                break;
            default:
                break;
        }


        // Revealing the ad view happens before binding, so the template is visible as the ad
        // fields are attached.
        adView.setVisibility(View.VISIBLE);

        // Clears the ad choice container so that views added during an earlier load are removed
        // before it is attached again.
        adChoice.removeAllViews();

        // The view slots are registered on the ad view first, and setAdView binds the ad only
        // after all of them are in place.
        adView.setLayoutAd(adInnerContainer);

        adView.setLayoutAdChoice(adChoice, true);
        adView.setAdIcon(icon, true);
        adView.setAdTitle(title, true);
        adView.setAdBody(body, true);
        adView.setMediaView(mediaView, true, true);
        adView.setAdCallToAction(cta, true);

        // This check runs inside the ad callback, after the views were styled and shown, and the
        // exception is not caught in this class.
        if (builder.adViewListener == null) {
            throw new NullPointerException("Must set MatrixNativeAdView.MatrixNativeAdListener");
        }
        adView.setAdViewListener(builder.adViewListener);
        adView.setAdView(nativeAd);

        // The earlier listener hears about the load only after the ad is bound to the view.
        if (listener != null) {
            listener.onAdLoaded(nativeAd);
        }
    }

    /**
     * Show Dialog
     */
    public void showDialog() {
        // Covers the case where construction failed and dialog was left null; here initDialog runs
        // without the constructor's catch.
        if (dialog == null) {
            initDialog();
        }

        // If initDialog throws again here the dialog is never shown.
        dialog.show();
    }

    /**
     * Listener for the dialog's enter action
     */
    public interface OnActionEnterListener {
        void onActionEnter();
    }

    /**
     * Listener for the dialog's close action
     */
    public interface OnActionCloseListener {
        void onActionClose();
    }

    /**
     * Builder
     */
    public static class Builder {
        /**
         * Kept as a builder; initDialog calls build() on it, so every dialog instance gets its own
         * ad object.
         */
        private MatrixNativeAd.Builder matrixAdOptions;

        private String headerTitle;
        private int headerIcon;
        /**
         * Body text can be set as a String or a Spanned; both fields may hold values, but the
         * String is used when present.
         */
        private String bodyContent;
        private Spanned bodySpanned;
        private int bodyIcon;
        private OnActionEnterListener actionEnterListener;
        private OnActionCloseListener actionCloseListener;
        /**
         * Required once an ad loads; onAdLoaded throws if it is still null at that point.
         */
        private MatrixNativeAdViewListener adViewListener;
        private int headerBackgroundColor;
        private int headerTitleColor;
        private Context context;
        /**
         * Required: initDialog throws without it, and the constructor logs that failure.
         */
        private TemplateStyle dialogStyle;
        /**
         * Optional; applied over the template style each time an ad loads.
         */
        private MatrixNativeAdDialogOptions dialogOptions;

        /**
         * @param context based context for ads
         */
        public Builder(@NonNull Context context) {
            this.context = context;
        }

        /**
         * Get built MatrixNativeAdDialog
         *
         * @return the new MatrixNativeAdDialog
         */
        public MatrixNativeAdDialog build() {
            // Each call makes a new dialog and, when ad options are set, starts another ad load.
            return new MatrixNativeAdDialog(this);
        }

        /**
         * Dialog close action
         *
         * @param listener Dialog close action listener
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setActionCloseListener(@NonNull OnActionCloseListener listener) {
            this.actionCloseListener = listener;
            return this;
        }

        /**
         * Dialog Action Button
         *
         * @param listener Dialog Action Button Click Listener
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setActionEnterListener(@NonNull OnActionEnterListener listener) {
            this.actionEnterListener = listener;
            return this;
        }

        /**
         * Native Ad View Listener
         *
         * @param listener native ad view listener
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setAdViewListener(@NonNull MatrixNativeAdViewListener listener) {
            this.adViewListener = listener;
            return this;
        }

        /**
         * Set Dialog Body Content
         *
         * @param text dialog body text
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setBodyContent(@NonNull Spanned text) {
            // The String overload takes precedence over this one when both are called.
            this.bodySpanned = text;
            return this;
        }

        /**
         * Set Dialog Body Content
         *
         * @param text body text
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setBodyContent(@NonNull String text) {
            this.bodyContent = text;
            return this;
        }

        /**
         * Set Dialog Body Icon
         *
         * @param resId Body icon
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setBodyIcon(@NonNull int resId) {
            this.bodyIcon = resId;
            return this;
        }

        /**
         * Set Dialog Options
         *
         * @param options used for setting ad dialog options
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setDialogOptions(@NonNull MatrixNativeAdDialogOptions options) {
            this.dialogOptions = options;
            return this;
        }

        /**
         * Set Dialog Style
         *
         * @param templateStyle used for settings ad dialog template
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setDialogStyle(@NonNull TemplateStyle templateStyle) {
            this.dialogStyle = templateStyle;
            return this;
        }

        /**
         * Set Dialog Header Background Color
         *
         * @param color Color int
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setHeaderBackgroundColor(@NonNull int color) {
            this.headerBackgroundColor = color;
            return this;
        }

        /**
         * Set Dialog Header Icon
         *
         * @param resId Header drawable resource id
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setHeaderIcon(@NonNull int resId) {
            this.headerIcon = resId;
            return this;
        }

        /**
         * Set Dialog HeaderTitle
         *
         * @param text dialog title text
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setHeaderTitle(@NonNull String text) {
            this.headerTitle = text;
            return this;
        }

        /**
         * Set Dialog Title Text Color
         *
         * @param color color
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setHeaderTitleColor(@NonNull int color) {
            this.headerTitleColor = color;
            return this;
        }

        /**
         * Matrix Native Ad Options
         *
         * @param options Native options builder
         * @return MatrixNativeAdDialog.Builder
         */
        public Builder setMatrixAdOptions(@NonNull MatrixNativeAd.Builder options) {
            this.matrixAdOptions = options;
            return this;
        }
    }
}
