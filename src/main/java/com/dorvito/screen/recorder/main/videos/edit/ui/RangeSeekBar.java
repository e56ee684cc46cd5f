/*
 * Keeps two cursor values on an integer scale of 0..max, with left never above right, and maps
 * them onto a track that leaves cursorWidth pixels at each end for the handles. Values change in
 * three ways. setCursorValues, from code, is reported later on the UI thread as a non-user move.
 * setCursorValue is reported at once as a user move and release. A drag is reported as moves
 * during the drag and a release at the end. Thumbnails may be added from any thread and are drawn
 * side by side across the track under the dim mask.
 */
package com.dorvito.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of video thumbnails with a left and a right cursor on a 0..max scale. Mask mode 1 dims
 * what lies outside the cursors (the part is kept), mode 0 dims what lies between them (the part
 * is removed).
 */
public class RangeSeekBar extends View {

    public interface OnCursorChangeListener {
        void onCursorMove(RangeSeekBar bar, long value, boolean fromUser);

        void onCursorRelease(RangeSeekBar bar, long value, boolean fromUser);
    }

    public interface RangeSeekBarInteractionListener {
        /** The user touched a cursor. */
        void onInteract();
    }

    private final List<Bitmap> thumbnails = new ArrayList<>();
    private final List<OnCursorChangeListener> listeners = new ArrayList<>();
    private RangeSeekBarInteractionListener interaction;
    /**
     * The defaults of 0..100 let the bar draw before setMax is called.
     */
    private int max = 100;
    private int leftValue = 0;
    private int rightValue = 100;
    private int maskMode = 1;

    private final Paint maskPaint = new Paint();
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float cursorWidth;
    /** 1 left cursor, 2 right cursor, 0 none. */
    private int dragging;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Handles are 10 dp wide, which is 10 px on a density-1 screen.
        cursorWidth = 10 * getResources().getDisplayMetrics().density;
        maskPaint.setColor(0x99000000);
        cursorPaint.setColor(Color.WHITE);
    }

    public void setMaskMode(int mode) {
        this.maskMode = mode;
        invalidate();
    }

    public void addOnCursorChangeListener(OnCursorChangeListener listener) {
        // Null and duplicates are ignored, so a listener added twice is notified once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setInteraction(RangeSeekBarInteractionListener interaction) {
        this.interaction = interaction;
    }

    public void setMax(int max) {
        // A max below 1 becomes 1, so valueToX and xToValue never divide by zero.
        this.max = Math.max(max, 1);
        // Existing cursors are pulled inside the new scale: cursors at 20..80 become 20..50 after
        // setMax(50).
        setCursorValues(Math.min(leftValue, this.max), Math.min(rightValue, this.max));
    }

    public int getMax() {
        return max;
    }

    public void setCursorValues(long left, long right) {
        int l = (int) Math.max(0, Math.min(left, max));
        int r = (int) Math.max(l, Math.min(right, max));
        // Changes are measured against the old values before these are overwritten, so only a
        // cursor that really moved is reported.
        boolean leftChanged = l != leftValue;
        boolean rightChanged = r != rightValue;
        leftValue = l;
        rightValue = r;
        // May be called off the UI thread; listeners hear of it on the UI thread.
        post(() -> {
            // The posted task captures l and r, so it reports the values set here even if the
            // cursors move again before it runs; no release event is sent for these changes.
            if (leftChanged) {
                notifyMove(l, false);
            }
            if (rightChanged) {
                notifyMove(r, false);
            }
        });
        postInvalidate();
    }

    /** Sets one cursor as if the user had moved it there. */
    public void setCursorValue(boolean left, long value) {
        if (left) {
            // The left cursor is held between 0 and the right cursor, and the right cursor between
            // the left cursor and max.
            leftValue = (int) Math.max(0, Math.min(value, rightValue));
        } else {
            rightValue = (int) Math.max(leftValue, Math.min(value, max));
        }
        int v = left ? leftValue : rightValue;
        // Both move and release go out at once, on the calling thread, flagged as coming from the
        // user.
        notifyMove(v, true);
        notifyRelease(v, true);
        invalidate();
    }

    public int getLeftCursorValue() {
        return leftValue;
    }

    public int getRightCursorValue() {
        return rightValue;
    }

    public int getLeftCursorX() {
        return (int) valueToX(leftValue);
    }

    /** May be called from any thread. */
    public void addThumbnail(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        synchronized (thumbnails) {
            thumbnails.add(bitmap);
        }
        postInvalidate();
    }

    public void clearThumbnails() {
        synchronized (thumbnails) {
            thumbnails.clear();
        }
        postInvalidate();
    }

    private float trackWidth() {
        // The usable track is the width minus both handles, at least 1 px.
        return Math.max(getWidth() - 2 * cursorWidth, 1);
    }

    private float valueToX(int value) {
        // With a width of 220 px, cursorWidth 10 and max 100, the track is 200 px, and value 25
        // maps to x = 10 + 200*25/100 = 60.
        return cursorWidth + trackWidth() * value / max;
    }

    private int xToValue(float x) {
        // The inverse of valueToX, clamped to 0..max: x = 60 gives (60-10)*100/200 = 25, and a
        // touch left of the track gives 0.
        return (int) Math.max(0, Math.min(max, (x - cursorWidth) * max / trackWidth()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = cursorWidth;
        float right = getWidth() - cursorWidth;
        synchronized (thumbnails) {
            int count = thumbnails.size();
            for (int i = 0; i < count; i++) {
                // Each thumbnail gets an equal slice of the track, stretched to full height; four
                // thumbnails over a 200 px track are 50 px wide each.
                rect.set(left + (right - left) * i / count, 0, left + (right - left) * (i + 1) / count, getHeight());
                canvas.drawBitmap(thumbnails.get(i), null, rect, null);
            }
        }
        float lx = valueToX(leftValue);
        float rx = valueToX(rightValue);
        // Mode 1 dims the areas outside the cursors; any other mode dims the area between them.
        if (maskMode == 1) {
            canvas.drawRect(left, 0, lx, getHeight(), maskPaint);
            canvas.drawRect(rx, 0, right, getHeight(), maskPaint);
        } else {
            canvas.drawRect(lx, 0, rx, getHeight(), maskPaint);
        }
        // The left handle sits just left of its value and the right handle just right of its
        // value, so the handles never overlap, even when both values are equal.
        canvas.drawRect(lx - cursorWidth, 0, lx, getHeight(), cursorPaint);
        canvas.drawRect(rx, 0, rx + cursorWidth, getHeight(), cursorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // These are the handle centers. The touch picks the nearer handle and ties go to
                // the left one, so a touch anywhere on the bar grabs a cursor.
                float lx = valueToX(leftValue) - cursorWidth / 2;
                float rx = valueToX(rightValue) + cursorWidth / 2;
                dragging = Math.abs(event.getX() - lx) <= Math.abs(event.getX() - rx) ? 1 : 2;
                if (interaction != null) {
                    interaction.onInteract();
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging != 0) {
                    int value = xToValue(event.getX());
                    if (dragging == 1) {
                        // A dragged cursor cannot pass the other one; it stops at that cursor's
                        // value.
                        leftValue = Math.min(value, rightValue);
                        notifyMove(leftValue, true);
                    } else {
                        rightValue = Math.max(value, leftValue);
                        notifyMove(rightValue, true);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != 0) {
                    // Reports the dragged cursor's final value, then ends the drag.
                    notifyRelease(dragging == 1 ? leftValue : rightValue, true);
                    dragging = 0;
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void notifyMove(int value, boolean fromUser) {
        // Looping over a copy lets a listener add listeners during its callback without disturbing
        // the loop.
        for (OnCursorChangeListener l : new ArrayList<>(listeners)) {
            l.onCursorMove(this, value, fromUser);
        }
    }

    private void notifyRelease(int value, boolean fromUser) {
        for (OnCursorChangeListener l : new ArrayList<>(listeners)) {
            l.onCursorRelease(this, value, fromUser);
        }
    }
}
