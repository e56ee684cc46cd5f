/*
 * Draws outlined text by running TextView's draw twice per frame: first with the paint in stroke
 * style and the text color switched to strokeColor, then in fill style with the original colors.
 * ForegroundColorSpans in spannable text are replaced by StrokeSpans, which skip their color
 * during the stroke pass so the outline stays strokeColor under colored runs. setText records
 * those spans in spanInfos, and onDraw switches them on and off around each pass.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import appstacks.message.R;

import com.dorvito.screen.recorder.Styleables;

/**
 * A FontTextView with stroke
 */

public class StrokeTextView extends FontTextView {

    /**
     * Records one replacement span together with the range and flags it was attached with.
     */
    private static class SpanInfo {
        StrokeSpan span;
        int start;
        int end;
        int flags;
    }

    private int strokeWidth;
    private int strokeColor;

    /**
     * Starts empty so onDraw can check its length before any spannable text is set.
     */
    private SpanInfo[] spanInfos = new SpanInfo[0];

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reads the stroke attributes after the parent constructor has applied the font; this
        // private method is separate from FontTextView's and does not replace it.
        readFontAttributes(context, attrs);
    }

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void readFontAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.StyleableAttrs.StrokeTextView);
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            // Index 1 is the stroke width in pixels and index 0 the stroke color; without
            // attributes both stay 0.
            if (attr == 1) {
                strokeWidth = a.getDimensionPixelOffset(attr, 0);
            }
            if (attr == 0) {
                strokeColor = a.getColor(attr, getContext().getResources().getColor(R.color.design_snackbar_text_size));
            }
        }
        a.recycle();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

        // Only text set with BufferType.SPANNABLE is scanned, because only then is getText() cast
        // to Spannable.
        if (type == BufferType.SPANNABLE) {
            Spannable spannable = (Spannable) getText();
            ForegroundColorSpan[] spans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
            if (spans.length > 0) {
                spanInfos = new SpanInfo[spans.length];
            }

            for (int i = 0; i < spans.length; i++) {
                ForegroundColorSpan what = spans[i];
                SpanInfo info = new SpanInfo();
                info.start = spannable.getSpanStart(what);
                info.end = spannable.getSpanEnd(what);
                info.flags = spannable.getSpanFlags(what);
                info.span = new StrokeSpan(what);
                spanInfos[i] = info;

                // Each span is removed and a StrokeSpan with the same color, range and flags is
                // set in its place; a red span over characters 2 to 5 becomes a red StrokeSpan
                // over 2 to 5.
                spannable.removeSpan(what);
                spannable.setSpan(info.span, info.start, info.end, info.flags);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();

        ColorStateList textColors = getTextColors();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(10);
        // setTextColor changes the colors the base draw reads; textColors was saved above so the
        // fill pass can restore them.
        setTextColor(strokeColor);

        boolean hasSpans = spanInfos.length > 0;
        if (hasSpans) {
            for (SpanInfo info : spanInfos) {
                // While stroking, the spans leave the paint color alone, so colored runs are
                // outlined in strokeColor as well.
                info.span.setStroking(true);
            }
        }

        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColors);

        if (hasSpans) {
            for (SpanInfo info : spanInfos) {
                info.span.setStroking(false);
            }
        }

        // The second pass fills the glyphs over the outline with the normal text and span colors.
        super.onDraw(canvas);
    }

    private static class StrokeSpan extends ForegroundColorSpan {

        private boolean stroking;

        private void setStroking(boolean stroking) {
            this.stroking = stroking;
        }

        private StrokeSpan(ForegroundColorSpan span) {
            this(span.getForegroundColor());
        }

        private StrokeSpan(int color) {
            super(color);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Applies the span's color only outside the stroke pass.
            if (!stroking) {
                super.updateDrawState(ds);
            }
        }
    }
}
