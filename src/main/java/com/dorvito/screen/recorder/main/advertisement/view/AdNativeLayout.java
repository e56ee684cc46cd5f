/*
 * Inflates a native-ad layout into itself and keeps references to its image, icon, title,
 * description, call-to-action, ad-flag and empty views. Five of these are exposed through getters.
 */
package com.dorvito.screen.recorder.main.advertisement.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

public class AdNativeLayout extends RelativeLayout {

    private ImageView iconView, imageView;
    private TextView ctaView, titleView, descView;

    private View adFlagView, emptyView;

    /**
     * This default is replaced by the constructor argument before initView runs.
     */
    private int layoutId = R.layout.durec_layout_record_result_ad_native;

    public AdNativeLayout(Context context, int layoutId) {
        super(context);
        this.layoutId = layoutId;
        initView();
    }

    private void initView () {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated views to this layout and returns it, so the
        // lookups search the whole tree. A layoutId of zero or below skips inflation and leaves
        // every view field, and so every getter, null.
        if (layoutId > 0) bindViews(inflater.inflate(layoutId, this));
    }

    private void bindViews(View parent) {
        // Each lookup returns null when the layout lacks that id.
        emptyView = parent.findViewById(R.id.iv_nativead_empty);

        // ADFlag
        adFlagView = parent.findViewById(R.id.iv_nativead_adflag);

        // Image
        imageView = parent.findViewById(R.id.iv_nativead_image);

        // Icon
        iconView = parent.findViewById(R.id.iv_nativead_icon);

        // CTA Button
        ctaView = parent.findViewById(R.id.tv_nativead_cta);

        // Title
        titleView = parent.findViewById(R.id.tv_nativead_title);

        // Description
        descView = parent.findViewById(R.id.tv_nativead_desc);
    }

    public View getIconView() {
        return iconView;
    }

    public View getTitleView() {
        return titleView;
    }

    public View getDescView() {
        return descView;
    }

    public View getBigImageView() {
        return imageView;
    }

    public View getCTAView() {
        return ctaView;
    }
}
