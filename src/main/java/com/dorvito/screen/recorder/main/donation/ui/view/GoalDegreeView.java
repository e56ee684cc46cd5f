/*
 * Draws a goal's progress as a pill-shaped bar: a translucent white track the full size of the
 * view, then a coloured fill from the left edge sized by the clamped percentage. Each setter
 * invalidates, so the next draw picks up the change.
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
 * Horizontal gauge of a goal's achievement: a rounded track filled from the left. Mode 1
 * (subscriptions) fills orange, mode 2 (donations) green.
 */
public class GoalDegreeView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int percentage;

    public GoalDegreeView(Context context) {
        this(context, null);
    }

    public GoalDegreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x66FFFFFF);
        setMode(2);
    }

    /**
     * Clamped to 0..100.
     */
    public void setPercentage(int percentage) {
        this.percentage = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    public void setMode(int mode) {
        // Any mode other than 1 gets the green fill, including the mode set in the constructor.
        fillPaint.setColor(mode == 1 ? Color.parseColor("#ff940d") : Color.parseColor("#aeff00"));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A corner radius of half the height makes both ends full semicircles.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        // At 0% no fill is drawn, because the minimum width below would otherwise still paint a
        // round dot.
        if (percentage > 0) {
            // The fill is never narrower than the height, so its rounded ends still form a circle.
            // For example, width 200, height 20 and 5% gives 10 px, which is raised to 20 px.
            rect.right = Math.max(getHeight(), getWidth() * percentage / 100f);
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
        }
    }
}
