/*
 * Shrinks its own text size one pixel at a time until the text fits inside the view's padded box.
 * The fit runs again whenever the text or the view size changes. The start size is the text size
 * set at construction, raised to at least 75 px, and shrinking stops at a floor of 5 px.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calrevel.R;

@SuppressLint({"AppCompatCustomView"})
public class AutoSizeTextView extends TextView {
    // All sizes here are in pixels: getTextSize returns pixels and setTextSize(0, …) uses unit 0,
    // TypedValue.COMPLEX_UNIT_PX.
    private static float MIN_START_SIZE = 75.0f;
    private static float MIN_TEXT_SIZE = 5.0f;
    private float currentSize;
    private TextPaint paint;
    private float minSize;

    public AutoSizeTextView(Context context) {
        this(context, null);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new TextPaint();
        currentSize = getTextSize();
        if (this.currentSize < MIN_START_SIZE) {
            this.currentSize = MIN_START_SIZE;
        }
        minSize = MIN_TEXT_SIZE;
    }

    private void fitTextToBounds(String text, int textWidth, int textHeight) {
        // Before the first layout the width and height are 0, so onTextChanged does nothing and
        // onSizeChanged does the first fit.
        if (textWidth > 0 && textHeight > 0) {
            paint.set(getPaint());
            // Twice a dimension resource is taken off the width as extra horizontal room.
            int platePadding = getResources().getDimensionPixelOffset(R.dimen.search_plate) * 2;
            textWidth = (textWidth - getPaddingLeft()) - getPaddingRight() - platePadding;
            textHeight = (textHeight - getPaddingTop()) - getPaddingBottom();
            // The search always restarts from the start size, not from the size last applied, so
            // the text can grow back when it gets shorter or the view gets wider.
            float height = currentSize;
            paint.setTextSize(height);
            Rect currentSize = new Rect();
            // shrink the text size step by step until it fits the available bounds
            while (height > minSize) {
                paint.getTextBounds(text, 0, text.length(), currentSize);
                int tw = currentSize.width();
                Paint.FontMetrics fm = paint.getFontMetrics();
                // Height uses the font's top-to-bottom box, so it does not depend on which glyphs
                // are in the text.
                int th = (int) (fm.bottom - fm.top);

                if (tw < textWidth && th < textHeight) {
                    break;
                }
                // Example: starting at 75 px with a first fit at 60 px takes 15 steps.
                height -= 1;
                if (height <= minSize) {
                    height = minSize;
                    break;
                }
                paint.setTextSize(height);
            }
            setTextSize(0, height);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        fitTextToBounds(text.toString(), getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Refitting is skipped when the size did not actually change.
        if (!(w == oldw && h == oldh)) {
            fitTextToBounds(getText().toString(), w, h);
        }
    }
}
