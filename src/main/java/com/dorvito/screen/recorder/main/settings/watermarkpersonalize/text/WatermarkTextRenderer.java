/*
 * Draws a TextItemInfo's text with its size, its color and a 2 dp black shadow, using a
 * StaticLayout that each setter rebuilds. The setters write back into the shared TextItemInfo, so
 * the item keeps the values that are drawn. The layout is exactly as wide as the text's widest
 * line, so text only wraps at its own line breaks.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.TextItemInfo;

public class WatermarkTextRenderer {
    private final TextItemInfo style;
    private final Context context;

    private final TextPaint paint;
    private StaticLayout layout;

    public WatermarkTextRenderer(Context context, TextItemInfo style) {
        this.context = context;
        this.style = style;
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(style.size);
        paint.setColor(style.color);
        paint.setShadowLayer(WindowGeometry.dpToPx(this.context, 2), 0, 0, Color.BLACK);
        rebuildLayout();
    }

    public void setText(String text) {
        style.text = text;
        rebuildLayout();
    }

    /**
     * Takes sp but stores pixels in style.size, the unit the constructor passes to the paint.
     */
    public void setTextSize(float textSizeSp) {
        float size = WindowGeometry.spToPx(context, textSizeSp);
        style.size = size;
        paint.setTextSize(size);
        rebuildLayout();
    }

    public void setColor(int color) {
        style.color = color;
        paint.setColor(color);
        rebuildLayout();
    }

    public void draw(Canvas canvas) {
        // Draws with its top-left at the canvas origin; callers translate the canvas to place it.
        layout.draw(canvas);
    }

    private void rebuildLayout() {
        // Rounded up so the widest line fits without wrapping.
        int width = (int) Math.ceil(Layout.getDesiredWidth(style.text, paint));
        layout = new StaticLayout(style.text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1F, 0, false);
    }

    /**
     * Width and height come from the most recently built layout.
     */
    public int getWidth() {
        return layout.getWidth();
    }

    public int getHeight() {
        return layout.getHeight();
    }
}
