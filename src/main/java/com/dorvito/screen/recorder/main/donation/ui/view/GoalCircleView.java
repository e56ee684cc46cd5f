/*
 * Draws a goal's progress as a ring with two text lines in its centre, all sized from the smaller
 * side of the view. The setters store their values (nulls become empty strings, the percentage is
 * clamped) and invalidate. onDraw recomputes the stroke, radius and text sizes on every pass, so
 * the view scales to whatever size it is given.
 */
package com.dorvito.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top with the goal's achievement, with the current value in
 * its middle and the goal under it. Type 1 (subscriptions) draws orange, type 0 (donations) green.
 */
public class GoalCircleView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private String goalValue = "";
    private String currentValue = "";
    /**
     * Always 0..100 after setAchievementPercentage; onDraw turns it into the sweep of the arc.
     */
    private int percentage;

    public GoalCircleView(Context context) {
        this(context, null);
    }

    public GoalCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0x66FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setFakeBoldText(true);
        goalPaint.setTextAlign(Paint.Align.CENTER);
        goalPaint.setColor(Color.WHITE);
        // Starts with the type 0 colours, so the arc and the current value are coloured before any
        // setType call.
        setType(0);
    }

    public void setGoalValue(String value) {
        goalValue = value == null ? "" : value;
        invalidate();
    }

    public void setCurrentValue(String value) {
        currentValue = value == null ? "" : value;
        invalidate();
    }

    /**
     * Clamped to 0..100.
     */
    public void setAchievementPercentage(int percentage) {
        this.percentage = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    public void setType(int type) {
        // Any type other than 1 gets green.
        int color = type == 1 ? Color.parseColor("#ff940d") : Color.parseColor("#aeff00");
        progressPaint.setColor(color);
        currentPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // A zero width or height draws nothing.
        if (size <= 0) {
            return;
        }
        // For example, a 120 px square gives a stroke of 10 and a radius of 55. The outer edge of
        // the stroke then lands at 60 px, exactly half the side, so the ring is not clipped.
        float stroke = size / 12;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = (size - stroke) / 2;
        ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(ringRect, trackPaint);
        // Starts at -90 degrees (the top) and sweeps clockwise; 25% sweeps 90 degrees.
        canvas.drawArc(ringRect, -90, 360f * percentage / 100, false, progressPaint);
        currentPaint.setTextSize(size / 4);
        goalPaint.setTextSize(size / 7);
        // Centre-aligned text: the current value's baseline sits on the centre line, and the
        // goal's baseline sits a fifth of the size below it.
        canvas.drawText(currentValue, cx, cy, currentPaint);
        canvas.drawText(goalValue, cx, cy + size / 5, goalPaint);
    }
}
