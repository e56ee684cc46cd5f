/*
 * Adds a watermark image and a close icon, both pinned to the bottom-end corner of this frame.
 * Tapping the icon hides both and reports the deletion through TrimDetailsReport. setSize resizes
 * the frame itself, so the corner follows whatever size it is given.
 */
package com.dorvito.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;

/**
 * Shows, over the edit preview, the watermark the export will carry, in the frame's bottom-right
 * corner, sized to the player's view. setVisible shows or hides its close icon.
 */
public class SaveCallbackHolder extends FrameLayout {
    private final ImageView watermark;
    private final ImageView closeIcon;

    public SaveCallbackHolder(Context context) {
        super(context);
        // This is 8 dp in pixels, used as a margin around the watermark only. The close icon has
        // no margin, so it sits in the very corner over the watermark's edge.
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        watermark = new ImageView(context);
        watermark.setImageResource(R.drawable.durec_edit_watermark);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        lp.setMargins(margin, margin, margin, margin);
        addView(watermark, lp);
        closeIcon = new ImageView(context);
        closeIcon.setImageResource(R.drawable.durec_focused_decor_handle_close);
        addView(closeIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        // Nothing in this class brings the watermark back once it is closed.
        closeIcon.setOnClickListener(v -> {
            watermark.setVisibility(View.GONE);
            closeIcon.setVisibility(View.GONE);
            TrimDetailsReport.reportWatermarkDelete();
        });
    }

    public void setVisible(boolean visible) {
        // Only the close icon changes here, and the watermark keeps its current state.
        closeIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSize(int width, int height) {
        // The cast expects FrameLayout params from a FrameLayout parent. When there are no params
        // yet, fresh ones are made with the given size.
        LayoutParams lp = (LayoutParams) getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        setLayoutParams(lp);
    }
}
