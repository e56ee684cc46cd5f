/*
 * Sizes a text watermark item to its rendered text plus a margin on each side, and records that
 * size in the shared item info as fractions of the screen. It then scales both the measured size
 * and the drawing by a factor taken from the parent's measured size over the real screen width.
 * Text and size setters request a new layout because they change the measured size. The colour
 * setter only redraws.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.graphics.Canvas;

import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettings;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.TextItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextRenderer;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

import java.util.Objects;

public class WatermarkTextView extends WatermarkItemView<TextItemInfo> {
    private final WatermarkTextRenderer textRenderer;
    /**
     * Recomputed by updateScale on every measure and read by onDraw, so it stays 1 until the first
     * measure.
     */
    float scale = 1;

    public WatermarkTextView(Context context, TextItemInfo info, WatermarkPersonalizeView parentView) {
        super(context, info, parentView);

        textRenderer = new WatermarkTextRenderer(context, info);
    }

    public void setText(String text) {
        Objects.requireNonNull(text);
        textRenderer.setText(text);
        requestLayout();
    }

    public void setTextSize(float textSize) {
        textRenderer.setTextSize(textSize);
        requestLayout();
    }

    public void setTextColor(int textColor) {
        textRenderer.setColor(textColor);
        // Colour does not change the text bounds, so a redraw is enough and no new layout is
        // needed.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateScale();

        int w = textRenderer.getWidth() + margin * 2;
        int h = textRenderer.getHeight() + margin * 2;

        int width = DeviceRomUtils.getRealScreenWidth(getContext());
        int height = DeviceRomUtils.getRealScreenHeight(getContext());
        // The long side counts as width whatever the orientation, e.g. 1080x1920 gives screenWidth
        // 1920 and screenHeight 1080.
        int screenWidth = Math.max(width, height);
        int screenHeight = Math.min(width, height);

        // Ratios use the unscaled size, so they do not depend on the preview scale; e.g. w = 216
        // on a 1080 short side gives a widthRatio of 0.2.
        info.widthRatio = 1f * w / screenHeight;
        info.heightRatio = 1f * h / screenWidth;

        // Scaling comes after the ratios are stored, so only the on-screen size shrinks or grows
        // with the parent.
        h = Math.round(h * scale);
        w = Math.round(w * scale);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        if (!WatermarkSettings.isPreviewEnabled() && !WatermarkSettings.isLive()) {
            clampToParent();
        }
    }

    /**
     * Preview keeps a scale of 1. Vertical non-live mode uses parent width over screen width, e.g.
     * 540 / 1080 = 0.5. Otherwise it uses parent height over screen width. An unmeasured parent
     * reports 0, which gives a scale of 0.
     */
    private void updateScale() {
        if (WatermarkSettings.isPreviewEnabled()) {
            scale = 1;
        } else {
            int width = DeviceRomUtils.getRealScreenWidth(getContext());
            if (WatermarkSettings.isVertical() && !WatermarkSettings.isLive()) {
                int realWidth = width;
                scale =
                        1f * parentView.getMeasuredWidth() / realWidth;
            } else {
                int realWidth = width;
                scale =
                        1f * parentView.getMeasuredHeight() / realWidth;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Save and restore keep the scale and translation confined to the text drawing.
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(margin * scale, margin * scale);
        textRenderer.draw(canvas);
        canvas.restore();
    }
}
