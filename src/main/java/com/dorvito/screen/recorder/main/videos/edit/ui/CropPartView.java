/*
 * Decodes a picture capped in size, centers a window of fixed aspect ratio on it, and lets the
 * user drag that window within the picture. The window is kept in source pixels, and onDraw and
 * onTouchEvent convert between source and view pixels with the same fit-inside scale, so the
 * window maps back exactly when it is cut out. Decoding, drawing, dragging and cutting are all
 * synchronized on the view, so a decode that finishes on another thread never swaps the picture in
 * the middle of a draw.
 */
package com.dorvito.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvito.screen.recorder.utils.BitmapUtils;

/**
 * Shows a picture with a window of a fixed aspect ratio (16:9 unless loadSrcPath gives another)
 * that the user drags; getPartBitmap returns what the window covers.
 */
public class CropPartView extends View {
    /**
     * This cap is passed to BitmapUtils.decodeScaledBitmap; it equals the pixel count of a
     * 1920x1080 frame.
     */
    private static final int MAX_PIXELS = 1920 * 1080;

    private Bitmap source;
    private float aspect = 16f / 9f;
    /** The window, in source pixels. */
    private final RectF window = new RectF();
    /**
     * The picture's rectangle on screen, recomputed on every draw.
     */
    private final RectF shown = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX;
    private float lastY;

    public CropPartView(Context context) {
        this(context, null);
    }

    public CropPartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Decodes the picture; may run off the UI thread. */
    public void setSrcPath(String path) {
        setSource(BitmapUtils.decodeScaledBitmap(path, MAX_PIXELS), 16f / 9f);
    }

    /** Decodes the picture with a window of destWidth:destHeight. */
    public void loadSrcPath(String path, int destWidth, int destHeight) {
        // A zero or negative size falls back to 16:9; a size of 1080x1920 gives a tall 0.5625
        // window.
        float ratio = destWidth > 0 && destHeight > 0 ? (float) destWidth / destHeight : 16f / 9f;
        setSource(BitmapUtils.decodeScaledBitmap(path, MAX_PIXELS), ratio);
    }

    private synchronized void setSource(Bitmap bitmap, float ratio) {
        source = bitmap;
        aspect = ratio;
        if (bitmap != null) {
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            // The window is as large as fits. For a 4000x3000 picture at 16:9, ww = min(4000,
            // 3000*16/9 = 5333) = 4000 and wh = 2250, placed at (0, 375)-(4000, 2625). A null
            // bitmap leaves the old window in place.
            float ww = Math.min(w, h * aspect);
            float wh = ww / aspect;
            window.set((w - ww) / 2, (h - wh) / 2, (w + ww) / 2, (h + wh) / 2);
        }
        // postInvalidate is used because the decode may run off the UI thread.
        postInvalidate();
    }

    /** The covered part of the picture, or null without a picture. */
    public synchronized Bitmap getPartBitmap() {
        // A window under one pixel cannot produce a bitmap, so that case also returns null.
        if (source == null || window.width() < 1 || window.height() < 1) {
            return null;
        }
        Rect r = new Rect();
        window.round(r);
        // Rounding can push an edge one pixel past the picture; the intersect trims it so
        // createBitmap stays within the source bounds.
        r.intersect(0, 0, source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
    }

    private float scale() {
        // Fit-inside scale: a 4000x3000 picture in a 1000x1000 view gives min(0.25, 0.333) = 0.25.
        return Math.min(getWidth() / (float) source.getWidth(), getHeight() / (float) source.getHeight());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (source == null) {
            return;
        }
        float s = scale();
        float dx = (getWidth() - source.getWidth() * s) / 2;
        float dy = (getHeight() - source.getHeight() * s) / 2;
        shown.set(dx, dy, dx + source.getWidth() * s, dy + source.getHeight() * s);
        canvas.drawBitmap(source, null, shown, null);
        float l = dx + window.left * s;
        float t = dy + window.top * s;
        float r = dx + window.right * s;
        float b = dy + window.bottom * s;
        // Four strips surround the window: top and bottom span the full width, and left and right
        // lie only between them, so no area is dimmed twice.
        canvas.drawRect(shown.left, shown.top, shown.right, t, dimPaint);
        canvas.drawRect(shown.left, b, shown.right, shown.bottom, dimPaint);
        canvas.drawRect(shown.left, t, l, b, dimPaint);
        canvas.drawRect(r, t, shown.right, b, dimPaint);
        canvas.drawRect(l, t, r, b, framePaint);
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        if (source == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float s = scale();
                // Finger movement is divided by the scale to get source pixels; at 0.25, a 40 px
                // drag moves the window 160 px.
                float dx = (event.getX() - lastX) / s;
                float dy = (event.getY() - lastY) / s;
                // Each offset is clamped so the window stops at the picture's edges; with
                // window.left at 100, a leftward move of 160 becomes 100.
                dx = Math.max(-window.left, Math.min(source.getWidth() - window.right, dx));
                dy = Math.max(-window.top, Math.min(source.getHeight() - window.bottom, dy));
                window.offset(dx, dy);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
