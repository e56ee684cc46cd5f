/*
 * Draws a circular progress ring with an optional inner drawable and a filled inner circle. A
 * coloured arc runs from startingDegree through progress/max of 360 degrees, and a background arc
 * covers the rest of the circle. Setters change a field and ask for a redraw, and invalidate
 * rebuilds all three paints from the current fields, so colour and width changes take effect on
 * the next draw. Without exact size constraints the view measures 100 px per side.
 */
package com.dorvito.screen.recorder.main.videos.youtube.controller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dorvito.screen.recorder.Styleables;

public class CircleProgressBar extends View {
    private Paint progressPaint;
    private Paint backgroundPaint;
    private Paint innerBackgroundPaint;
    private RectF progressRect = new RectF();
    private RectF backgroundRect = new RectF();

    private int max;
    private float progress = 0;
    private Drawable innerBackground;
    private int progressColor = Color.WHITE;
    private int progressBackgroundColor = 0;
    /**
     * Android measures angles clockwise from the 3 o'clock position, so the default 270 starts the
     * ring at the top.
     */
    private int startingDegree = 270;
    private float progressWidth = 20f;
    private int innerBackgroundColor = 0;

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
        initPaints();
    }

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Positional indices into the CircleProgressBar styleable array. The defaults are white
        // progress, colour 0 (transparent) for both backgrounds, max 100, progress 0, a 20 px
        // width and a 270 degree start.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.StyleableAttrs.CircleProgressBar);

        this.progressColor = typedArray.getColor(5, Color.WHITE);
        this.progressBackgroundColor = typedArray.getColor(0, 0);
        this.innerBackgroundColor = typedArray.getColor(1, 0);
        this.innerBackground = typedArray.getDrawable(2);
        this.max = typedArray.getInt(3, 100);
        this.progress = typedArray.getInt(4, 0);
        this.progressWidth = typedArray.getDimensionPixelOffset(6, 20);
        this.startingDegree = typedArray.getInt(7, 270);

        typedArray.recycle();
    }

    protected void initPaints() {
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);


        backgroundPaint = new Paint();
        backgroundPaint.setColor(progressBackgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(progressWidth);

        innerBackgroundPaint = new Paint();
        innerBackgroundPaint.setColor(innerBackgroundColor);
        innerBackgroundPaint.setAntiAlias(true);
    }

    @Override
    public void invalidate() {
        // Paints are rebuilt on every invalidate so that changed colours and widths reach the next
        // draw without each setter touching the paints.
        initPaints();
        super.invalidate();
    }

    public void setProgressWidth(float width) {
        progressWidth = width;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Values above max wrap around, so with max 100, 250 becomes 50. A value equal to max
        // stays and draws a full ring; negative values are not changed.
        if (this.progress > max) {
            this.progress %= max;
        }
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // Non-positive values are ignored, so a max set through this method stays positive for the
        // division in onDraw.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        postInvalidate();
    }

    public void setProgressBackgroundColor(int progressBackgroundColor) {
        this.progressBackgroundColor = progressBackgroundColor;
        postInvalidate();
    }

    public void setInnerBackgroundColor(int innerBackgroundColor) {
        this.innerBackgroundColor = innerBackgroundColor;
        postInvalidate();
    }

    public void setInnerBackground(int resId) {
        // Any resId of 0 or below clears the drawable, so only the rings and the inner circle are
        // drawn.
        if (resId > 0) {
            this.innerBackground = getResources().getDrawable(resId);
        } else {
            this.innerBackground = null;
        }

        postInvalidate();
    }

    public void setStartingDegree(int degree) {
        this.startingDegree = degree;
        postInvalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureDimension(widthMeasureSpec);
        int height = measureDimension(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY uses the given size, AT_MOST caps the 100 px default at the limit (a 60 px limit
     * gives 60), and UNSPECIFIED keeps 100.
     */
    private int measureDimension(int measureSpec) {
        int result = 100;

        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == View.MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (innerBackground != null) {
            innerBackground.setBounds(0, 0, width, height);
            innerBackground.draw(canvas);
        }

        float halfProgressWidth = progressWidth;
        // Both rects are inset by progressWidth on every side, so the arcs share the same oval.
        progressRect.set(halfProgressWidth, halfProgressWidth, width - halfProgressWidth, height - halfProgressWidth);
        backgroundRect.set(halfProgressWidth, halfProgressWidth, width - halfProgressWidth, height - halfProgressWidth);

        // Float division gives the sweep: progress 25 of max 100 gives 90 degrees, so from 270 the
        // progress arc ends at 360 and the background arc covers the remaining 270 degrees.
        float progressAngle = this.progress / max * 360;
        float X = width / 2f;
        float Y = height / 2f;
        // The inner circle's radius comes from the width only, centred in the view, and it is
        // drawn before the arcs so they paint over its edge.
        canvas.drawCircle(X, Y, (width - progressWidth) / 2f, innerBackgroundPaint);
        canvas.drawArc(progressRect, startingDegree, progressAngle, false, progressPaint);
        canvas.drawArc(backgroundRect, startingDegree + progressAngle, 360 - progressAngle, false, backgroundPaint);
    }

}
