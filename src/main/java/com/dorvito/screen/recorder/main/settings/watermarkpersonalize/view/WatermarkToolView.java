/*
 * Lays out an orientation toggle and a fullscreen icon side by side and forwards their clicks to
 * one OnToolClickListener. After the listener runs, a report is sent tagged "live" or "record"
 * from WatermarkSettings.isLive. The fullscreen icon starts from
 * WatermarkSettings.isPreviewEnabled and is changed later only through setFullscreen.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettings;

/**
 * 新水印工具
 */
public class WatermarkToolView extends LinearLayout implements View.OnClickListener {
    private OnToolClickListener clickListener;

    public WatermarkToolView(Context context) {
        this(context, null);
    }

    public WatermarkToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatermarkToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(HORIZONTAL);

        // The two icons mirror each other. The orientation icon puts the "right" dimension on its
        // left side; the fullscreen icon uses the dimensions as named. The bottom dimension is
        // used for both top and bottom.
        int paddingRight = getResources().getDimensionPixelSize(R.dimen.durec_per_watermark_tool_icon_padding_right);
        int paddingLeft = getResources().getDimensionPixelSize(R.dimen.durec_per_watermark_tool_icon_padding_left);
        int paddingBottom = getResources().getDimensionPixelSize(R.dimen.durec_per_watermark_tool_icon_padding_bottom);
        orientationIcon = new ImageView(context);
        // 切换icon
        orientationIcon.setLayoutParams(new LinearLayoutCompat.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        orientationIcon.setPadding(paddingRight,paddingBottom,paddingLeft,paddingBottom);
        // setToggleIcon ignores ids of zero or less, keeping the current image.
        setToggleIcon(R.drawable.durec_watermark_toggle_orientation_selector);
        orientationIcon.setOnClickListener(this);

        fullscreenIcon = new ImageView(context);
        fullscreenIcon.setLayoutParams(new LinearLayoutCompat.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        fullscreenIcon.setPadding(paddingLeft,paddingBottom,paddingRight,paddingBottom);
        setFullscreen(WatermarkSettings.isPreviewEnabled());
        fullscreenIcon.setOnClickListener(this);

        addView(orientationIcon);
        addView(fullscreenIcon);
    }

    /**
     * These are instance fields, so declaring them after initViews is fine: they exist before the
     * constructor runs.
     */
    private ImageView orientationIcon;
    private ImageView fullscreenIcon;

    public void setToggleIcon(int resId) {
        if (resId > 0) {
            orientationIcon.setImageResource(resId);
        }
    }

    public void setFullscreen(boolean fullscreen) {
        fullscreenIcon.setImageResource(fullscreen ? R.drawable.durec_live_player_fullscreen_reverse_selector :
        R.drawable.durec_live_player_fullscreen_selector);
    }

    @Override
    public void onClick(View v) {
        // Matches by identity against the two icons and ignores any other view. Reporting happens
        // only when a listener is set and after it runs, so isLive reflects any change the handler
        // made.
        if (v == orientationIcon) {
            if (clickListener != null) {
                clickListener.onOrientationClicked(v);

                WatermarkReporter.reportPreviewSwitch(WatermarkSettings.isLive() ?
                        "live" : "record");
            }
        } else if (v == fullscreenIcon) {
            if (clickListener != null) {
                clickListener.onFullscreenClicked(v);

                WatermarkReporter.reportFullscreen(WatermarkSettings.isLive() ?
                        "live" : "record");
            }
        }
    }

    public interface OnToolClickListener {
        void onOrientationClicked(View v);

        void onFullscreenClicked(View v);
    }

    /**
     * Replaces any earlier listener. Null turns off both click handling and reporting.
     */
    public void setOnItemClickedListener(OnToolClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
