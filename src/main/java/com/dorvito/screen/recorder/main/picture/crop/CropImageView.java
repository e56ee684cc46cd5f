/*
 * Overlays a crop box on the view below it and edits it by touch. A CropHelper, either given or
 * built by setCropRect, holds the box, its bound and its limit. This view draws from the helper in
 * onDraw and feeds it hit tests and drag deltas in onTouchEvent. Handle location and size limit
 * are kept here as well, so values set before any helper exists reach each new helper through
 * setCropHelper. When a MosaicView is attached, its picture rect, moved into this view's
 * coordinates, becomes the helper's limit; it is refreshed on attach, on each new helper and at
 * each touch down.
 */
package com.dorvito.screen.recorder.main.picture.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvito.screen.recorder.main.picture.ui.MosaicView;

/**
 * Draws a crop box over its area (the outside dimmed, the box framed with corner handles) and lets
 * the user move it or drag its edges. The box itself lives in a CropHelper.
 */
public class CropImageView extends View {
    private CropHelper cropHelper;
    private MosaicView mosaicView;
    private OnCropImageViewListener listener;
    /**
     * Kept even without a helper so that setCropHelper can hand it to the next one.
     */
    private CropHelper.HandleLocation handleLocation = CropHelper.HandleLocation.Out;
    private boolean limitSize;

    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleLength;
    private final float handleWidth;

    /**
     * Result of the helper's hit test for the current gesture; 0 means the touch missed and the
     * gesture is ignored until the next down. It is compared with CropHelper.MOVE to tell a move
     * from an edge drag.
     */
    private int touchEdges;
    /**
     * Set by the first drag of a gesture, so a plain tap on the box sends no finish callback.
     */
    private boolean moved;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes in dp turned into pixels; at density 3 the handles are 48 px long and 9 px thick.
        handleLength = 16 * density;
        handleWidth = 3 * density;
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(density);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(handleWidth);
    }

    public void setCropHelper(CropHelper cropHelper) {
        this.cropHelper = cropHelper;
        // Pushes this view's settings into the helper, which may have been set up with other
        // values.
        cropHelper.setHandleLocation(handleLocation);
        cropHelper.setLimitSize(limitSize);
        updateLimitRect();
        invalidate();
    }

    /**
     * Starts a crop box at rect, free to move and grow inside bound.
     */
    public void setCropRect(Rect bound, RectF rect) {
        // A fresh helper on each call, set up with the current limitSize before setCropHelper
        // applies the rest.
        CropHelper helper = new CropHelper(this);
        helper.setup(bound, rect, limitSize);
        setCropHelper(helper);
    }

    /**
     * The crop box is then kept on the picture that the mosaic view shows.
     */
    public void setMosaicView(MosaicView mosaicView) {
        this.mosaicView = mosaicView;
        updateLimitRect();
    }

    public void setHandleLocation(CropHelper.HandleLocation handleLocation) {
        this.handleLocation = handleLocation;
        if (cropHelper != null) {
            cropHelper.setHandleLocation(handleLocation);
            invalidate();
        }
    }

    public void setLimitSize(boolean limitSize) {
        this.limitSize = limitSize;
        if (cropHelper != null) {
            cropHelper.setLimitSize(limitSize);
        }
    }

    public void setOnCropImageViewListener(OnCropImageViewListener listener) {
        this.listener = listener;
    }

    /**
     * An empty rect when no crop box exists.
     */
    public Rect getCropRect() {
        return cropHelper != null ? cropHelper.getCropRect() : new Rect();
    }

    public boolean hasCropChanges() {
        return cropHelper != null && cropHelper.hasChanges();
    }

    public void clearCropRect() {
        // With no helper, onDraw draws nothing and onTouchEvent passes every touch on.
        cropHelper = null;
        invalidate();
    }

    public void reset() {
        // Also drops a gesture in progress, so a later move or up reports nothing.
        touchEdges = 0;
        moved = false;
        clearCropRect();
    }

    private void updateLimitRect() {
        if (cropHelper == null || mosaicView == null) {
            return;
        }
        // The mosaic's rect is in its own coordinates; shifting it by the difference of the two
        // views' positions puts it in this view's. With the mosaic at x 0 and this view at x 20,
        // the rect moves 20 px left.
        RectF image = mosaicView.getImageZoomRect();
        if (image != null) {
            image.offset(mosaicView.getX() - getX(), mosaicView.getY() - getY());
        }
        cropHelper.setLimitRect(image);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropHelper == null) {
            return;
        }
        Rect bound = cropHelper.getBound();
        RectF crop = cropHelper.getCropRectF();
        // Four bands around the box: full-width strips above and below it, then side strips only
        // between its top and bottom, so no area is dimmed twice.
        canvas.drawRect(bound.left, bound.top, bound.right, crop.top, dimPaint);
        canvas.drawRect(bound.left, crop.bottom, bound.right, bound.bottom, dimPaint);
        canvas.drawRect(bound.left, crop.top, crop.left, crop.bottom, dimPaint);
        canvas.drawRect(crop.right, crop.top, bound.right, crop.bottom, dimPaint);
        canvas.drawRect(crop, framePaint);

        // Half the handle stroke, signed: In moves each handle inward so its thick stroke lies
        // inside the box edge, Out moves it outward. With a 9 px stroke the shift is 4.5 px.
        float inset = (cropHelper.getHandleLocation() == CropHelper.HandleLocation.In ? 1 : -1) * handleWidth / 2;
        float l = crop.left + inset;
        float t = crop.top + inset;
        float r = crop.right - inset;
        float b = crop.bottom - inset;
        // Two segments per corner, each handleLength long and running from the corner along its
        // two edges, giving an L at all four corners.
        float[] lines = {
                l, t, l + handleLength, t, l, t, l, t + handleLength,
                r, t, r - handleLength, t, r, t, r, t + handleLength,
                l, b, l + handleLength, b, l, b, l, b - handleLength,
                r, b, r - handleLength, b, r, b, r, b - handleLength};
        canvas.drawLines(lines, handlePaint);
    }

    /**
     * Touches that miss the box (or come while disabled) fall through to the views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || cropHelper == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Refreshed here so that a mosaic layout change since setup still limits this
                // gesture.
                updateLimitRect();
                touchEdges = cropHelper.hitTest(x, y);
                moved = false;
                lastX = x;
                lastY = y;
                // Returning false on a miss means no later events of this gesture reach this view.
                return touchEdges != 0;
            case MotionEvent.ACTION_MOVE:
                if (touchEdges == 0) {
                    return false;
                }
                // Deltas since the previous event, so each move shifts the box by the finger's
                // latest step only.
                cropHelper.drag(touchEdges, x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                moved = true;
                RectF crop = cropHelper.getCropRectF();
                if (listener != null) {
                    // Moving reports the box centre; any other edge set reports the new size.
                    if (touchEdges == CropHelper.MOVE) {
                        listener.onCropMoving(crop.centerX(), crop.centerY());
                    } else {
                        listener.onCropScaling(crop.width(), crop.height());
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture that hit the box and dragged it reports an end.
                if (touchEdges != 0 && moved && listener != null) {
                    if (touchEdges == CropHelper.MOVE) {
                        listener.onCropMoved();
                    } else {
                        listener.onCropAdjusted();
                    }
                }
                touchEdges = 0;
                return true;
            default:
                // Other actions, such as extra pointers, stay consumed only while a gesture is
                // active.
                return touchEdges != 0;
        }
    }

    public interface OnCropImageViewListener {
        void onCropMoving(float centerX, float centerY);

        void onCropScaling(float width, float height);

        void onCropAdjusted();

        void onCropMoved();
    }
}
