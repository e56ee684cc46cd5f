/*
 * Renders a TextParams item to a bitmap with a StaticLayout and uploads it, writing the measured
 * size back into the item.
 */
package com.dorvito.screen.recorder.media.decoration.target;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.overlay.item.source.TextParams;
import com.dorvito.screen.recorder.media.util.Size;

class TextDecorationTarget extends DecorationTarget<TextParams> {

    @Override
    boolean drawTexture(int textureId, Size viewport) {
        return BufferUtils.uploadBitmap(textureId, renderText(config, viewport), true);
    }

    private static Bitmap renderText(TimelineItem<TextParams> config, Size viewport) {
        // Null text returns no bitmap and leaves the config size untouched.
        if (config.source.text == null) {
            return null;
        }

        TextParams textConfig = config.source;
        int viewportWidth = viewport.getWidth();
        int viewportHeight = viewport.getHeight();

        TextPaint textPaint = new TextPaint();
        // With fitRatio the size is a fraction of viewport width, e.g. 0.05 of 1080 gives 54 px.
        textPaint.setTextSize(textConfig.fitRatio ? textConfig.size * viewportWidth : textConfig.size);
        textPaint.setColor(textConfig.color);
        textPaint.setAntiAlias(true);
        if (textConfig.typeface != null) {
            textPaint.setTypeface(textConfig.typeface);
        }
        if (textConfig.hasShadow) {
            textPaint.setShadowLayer(textConfig.shadowRadius, 0, 0, Color.BLACK);
        }

        // Layout width is the text's desired width rounded up and at least 1 pixel, so lines are
        // not wrapped beyond their own breaks.
        StaticLayout textLayout = new StaticLayout(textConfig.text,
                textPaint,
                (int) Math.max(1, Math.ceil(Layout.getDesiredWidth(textConfig.text, textPaint))),

                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // The measured size replaces config.width and height (fractions when selected, pixels
        // otherwise); drawDecoration runs draw before layout, so the quad computed in the same
        // pass uses this size.
        config.width = config.selected ? textLayout.getWidth() * 1f / viewportWidth : textLayout.getWidth();
        config.height = config.selected ? textLayout.getHeight() * 1f / viewportHeight : textLayout.getHeight();

        Bitmap textBitmap = Bitmap.createBitmap(textLayout.getWidth(), textLayout.getHeight(), Bitmap.Config.ARGB_8888);
        textLayout.draw(new Canvas(textBitmap));
        return textBitmap;
    }

    @Override
    public void reset() {
        super.reset();
    }
}
