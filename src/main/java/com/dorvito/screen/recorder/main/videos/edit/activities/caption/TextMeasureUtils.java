/*
 * Measures multi-line text with a fresh anti-aliased Paint and uses those measures to pull caption
 * boxes back inside a canvas. Width is the widest line's tight glyph bounds, and height is line
 * count times the font's ascent-to-descent span. layoutCaptions turns each caption's ratios into
 * pixels and builds a box of the measured size centred there. It lets DecorLayoutUtils adjust that
 * box and writes the new centre back into the caption as ratios.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.activities.decor.DecorLayoutUtils;

import java.util.List;

public class TextMeasureUtils {
    public static float measureTextWidth(String text, float size) {
        if (TextUtils.isEmpty(text)) {
            return 0.0f;
        }
        float width = 0.0f;
        Paint paint = new Paint();
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        Rect rect = new Rect();
        // String.split drops trailing empty strings, so "a\n" counts as one line.
        for (String line : text.split("\n")) {
            if (line != null) {
                paint.getTextBounds(line, 0, line.length(), rect);
                width = Math.max(width, (float) rect.width());
            }
        }
        return width;
    }

    public static float measureTextHeight(String text, float size) {
        if (TextUtils.isEmpty(text)) {
            return 0.0f;
        }
        Paint paint = new Paint();
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        // Example: "a\nb" with a 20 px line height gives 40; line spacing beyond the font metrics
        // is not added.
        return getLineHeight(paint) * ((float) text.split("\n").length);
    }

    public static float measureLinesWidth(String[] lines, Paint paint, float padding) {
        float width = 0.0f;
        if (lines == null || paint == null) {
            return 0.0f;
        }
        Rect rect = new Rect();
        for (String line : lines) {
            if (line != null) {
                paint.getTextBounds(line, 0, line.length(), rect);
                width = Math.max(width, (float) rect.width());
            }
        }
        // Padding is added once per side, so padding 8 on a 100 px line gives 116.
        return width + padding * 2.0f;
    }

    public static float measureLinesHeight(String[] lines, Paint paint, float padding) {
        int i = 0;
        if (lines != null) {
            i = lines.length;
        }
        // A null array counts as zero lines, leaving only the padding; a null paint gives a line
        // height of 0.
        return ((float) i) * getLineHeight(paint) + (padding * 2.0f);
    }

    public static float getLineHeight(Paint paint) {
        if (paint == null) {
            return 0.0f;
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative in Android font metrics, so subtracting it yields the full positive
        // line height.
        return fm.descent - fm.ascent;
    }

    public static void layoutCaptions(Context context, List<EditProject.CaptionItem> captions, int canvasWidth, int canvasHeight) {
        if (captions != null && !captions.isEmpty()) {
            Rect canvas = new Rect(0, 0, canvasWidth, canvasHeight);
            RectF area = new RectF();
            for (EditProject.CaptionItem item : captions) {
                // These are the caption's centre x and y in pixels, not a size.
                float width = ((float) canvasWidth) * item.xRatio;
                float height = ((float) canvasHeight) * item.yRatio;
                float tw = measureTextWidth(item.text, ((float) canvasWidth) * item.textSizeRatio);
                float th = measureTextHeight(item.text, ((float) canvasWidth) * item.textSizeRatio);
                // Example: on a 1000x500 canvas, ratios 0.5/0.5 and text measuring 200x40 give the
                // box (400,230)-(600,270).
                area.set(width - (tw / 2.0f), height - (th / 2.0f), (tw / 2.0f) + width, (th / 2.0f) + height);
                // keeps the caption inside the canvas and stores its new center as ratios
                DecorLayoutUtils.keepDecorInArea(context, area, item.rotation, canvas);
                // The caller's caption items are changed in place.
                item.xRatio = area.centerX() / ((float) canvasWidth);
                item.yRatio = area.centerY() / ((float) canvasHeight);
            }
        }
    }
}
