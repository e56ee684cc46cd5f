/*
 * Holds the caption's text, typeface and paint, and rebuilds a centered StaticLayout whenever
 * something changes its size. It then sets the item's width and height from that layout, and
 * DecorItem draws it. Color changes only touch the paint, since they do not change the size.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.decor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.videos.edit.activities.caption.font.TypefaceWrapper;

/**
 * A caption on an ItemCanvas: text in one color and typeface, sized by its text size. Scaling it
 * scales the text.
 */
public class CaptionItem extends DecorItem {
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private String text;
    private TypefaceWrapper typeface;
    private boolean copied;
    private StaticLayout layout;

    public CaptionItem(float centerX, float centerY) {
        super(centerX, centerY);
        paint.setColor(Color.WHITE);
        // Starts as white text 20 sp high, converted to pixels with the font scale.
        paint.setTextSize(20 * DuRecorderApplication.getAppContext().getResources().getDisplayMetrics().scaledDensity);
        relayout();
    }

    /**
     * The copy has its own paint holding the same settings. The copied flag is not carried over,
     * so setCopied(true) on the copy still moves it.
     */
    public CaptionItem(CaptionItem other) {
        super(other);
        paint.set(other.paint);
        text = other.text;
        typeface = other.typeface;
        relayout();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        relayout();
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public TypefaceWrapper getTypeface() {
        return typeface;
    }

    public void setTypeface(TypefaceWrapper typeface) {
        this.typeface = typeface;
        // A null wrapper falls back to the default typeface.
        paint.setTypeface(typeface != null ? typeface.typeface : Typeface.DEFAULT);
        relayout();
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    /** scaleSpace also scales the space around the text by the same ratio. */
    public void setTextSize(float textSize, boolean scaleSpace) {
        // Sizes of zero or less are ignored, which also keeps the division below from using a zero
        // size.
        if (textSize <= 0) {
            return;
        }
        if (scaleSpace) {
            // Example: text 40 px with space 10 set to 60 px makes the space 10 × 60 / 40 = 15.
            setSpaceSize(getSpaceSize() * textSize / paint.getTextSize());
        }
        paint.setTextSize(textSize);
        relayout();
    }

    /** A copy is moved a little off the item it copies, so both can be seen. */
    public void setCopied(boolean copied) {
        // The offset is applied only when the flag goes from false to true, so repeated calls move
        // the item just once, by twice the space on each axis.
        if (copied && !this.copied) {
            centerX += getSpaceSize() * 2;
            centerY += getSpaceSize() * 2;
        }
        this.copied = copied;
    }

    @Override
    public void scale(float scale) {
        // Scaling is turned into a text size, so scale 1.5 on 40 px text gives 60 px text and 1.5
        // times the space.
        setTextSize(paint.getTextSize() * scale, true);
    }

    private void relayout() {
        // Null or empty text lays out as an empty string. The width is the widest line, measured
        // and rounded up.
        String content = TextUtils.isEmpty(text) ? "" : text;
        int width = 0;
        for (String line : content.split("\n")) {
            width = Math.max(width, (int) Math.ceil(paint.measureText(line)));
        }
        // The layout gets a width of at least 1 even when the text is empty, while the item itself
        // gets the measured width, which may be 0. The height comes from the layout, so it counts
        // every line.
        layout = new StaticLayout(content, paint, Math.max(width, 1), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        setWidth(width);
        setHeight(layout.getHeight());
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (layout != null) {
            layout.draw(canvas);
        }
    }
}
