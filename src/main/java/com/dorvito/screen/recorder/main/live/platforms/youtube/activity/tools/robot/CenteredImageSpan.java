/*
 * Centers an ImageSpan's drawable vertically on the text around it. getSize widens the line's font
 * metrics so the drawable fits around the font's midpoint. draw then translates the canvas so the
 * drawable's middle lands on that same midpoint. Both methods read the drawable's bounds, so the
 * bounds must already be set.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An ImageSpan aligned center to the text.
 */
public class CenteredImageSpan extends ImageSpan {

   public CenteredImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            // For example, ascent -20 and descent 5 give fontHeight 25 and centerY -8, so a
            // 30-pixel drawable sets ascent and top to -23 and bottom and descent to 7.
            int centerY = fmPaint.ascent + fontHeight / 2;

            fm.ascent = centerY - drHeight / 2;
            fm.top = fm.ascent;
            fm.bottom = centerY + drHeight / 2;
            fm.descent = fm.bottom;
        }

        // The advance width is the drawable's right bound, which equals its width when its left
        // bound is 0.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        // save and restore keep the translate from moving whatever is drawn after this span.
        canvas.save();

        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int fontHeight = fm.descent - fm.ascent;

        // This is the same midpoint as in getSize, measured from baseline y. With y 100, descent 5
        // and fontHeight 25, centerY is 93, so a 30-pixel drawable starts at 78.
        int centerY = y + fm.descent - fontHeight / 2;
        int drHeight = b.getBounds().bottom - b.getBounds().top;
        int transY = centerY - drHeight / 2;

        canvas.translate(x, transY);
        b.draw(canvas);

        canvas.restore();
    }
}
