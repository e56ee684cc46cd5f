/*
 * Displays a drawable through three matrices: a base matrix that fits it to the view, a zoom
 * matrix changed by gestures, and their product set as the image matrix. The base is rebuilt when
 * the drawable, size or zoom type changes, and a new drawable also clears the zoom. Every change
 * goes through applyMatrix, which recomputes the product and corrects the zoom translation so the
 * picture leaves no gaps and stays centred where smaller than the view. Pinches scale around the
 * fingers, drags translate only while zoomed, and a double tap resets the zoom.
 */
package com.dorvito.screen.recorder.main.picture.picker.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that lays its drawable out by the zoom type, then lets two fingers zoom it (1x to 4x),
 * one finger pan it while zoomed, and a double tap return to the fitted size. A single tap is a
 * click.
 */
public class ZoomImageView extends ImageView {
    public enum ZoomType {
        FIT_CENTER
    }

    private static final float MAX_ZOOM = 4f;

    private ZoomType zoomType = ZoomType.FIT_CENTER;
    private final Matrix baseMatrix = new Matrix();
    /**
     * Holds only uniform scale and translation, so its X scale is the current zoom.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX mode makes ImageView draw with whatever setImageMatrix supplies.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getZoom();
                // Clamps the step so the result stays within 1x to 4x: at zoom 2 a pinch factor of
                // 3 is cut to 2, reaching 4x; at zoom 1.5 a factor of 0.5 is raised to 0.667,
                // landing at 1x.
                float factor = Math.max(1f / current, Math.min(detector.getScaleFactor(), MAX_ZOOM / current));
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At 1x the picture already fits, so drags do nothing but are still consumed.
                if (getZoom() > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Back to the base fit; applyMatrix then re-centres.
                zoomMatrix.reset();
                applyMatrix();
                return true;
            }
        });
    }

    public void setZoomType(ZoomType zoomType) {
        this.zoomType = zoomType;
        updateBaseMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (zoomMatrix == null) {
            // called from ImageView's constructor, before this class's fields exist
            return;
        }
        zoomMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    private float getZoom() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        // Without a drawable, a view size or an intrinsic size (a ColorDrawable reports -1), the
        // base stays identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, getWidth(), getHeight());
            if (zoomType == ZoomType.FIT_CENTER) {
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            }
        }
        applyMatrix();
    }

    /**
     * Keeps the zoomed picture covering the view where it is larger than the view, and centred
     * where it is smaller.
     */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            // With a view 1000 px wide, an 800 px picture at left 50 gets dx 50, centring it at
            // left 100; a 2000 px picture at left 30 gets dx -30, so its left edge meets the
            // view's.
            float dx = 0;
            float dy = 0;
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            // The correction goes into zoomMatrix as well, so the next gesture starts from the
            // corrected position instead of drifting back.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the whole gesture coming to this
        // view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
