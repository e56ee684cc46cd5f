/*
 * Draws a brush-size slider: an outlined small circle at the left end, an outlined large circle at
 * the right end, a line between them, and a filled thumb whose radius grows linearly as it moves
 * right. Touch moves set the thumb radius from the x position, and lifting or cancelling reports
 * the diameter to the listener. setSize works the other way, turning a diameter into a radius and
 * a thumb position. The thumb stays hidden until setSize or a touch gives thumbX a non-negative
 * value.
 */
package com.dorvito.screen.recorder.main.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvito.screen.recorder.DuRecorderApplication;

public class ColorfulSeekBar extends View {

    /**
     * Bounds for the thumb radius in pixels; they also set the sizes of the edge circles and the
     * end points of the track.
     */
    private float minRadius, maxRadius;
    /**
     * thumbX only decides whether the thumb is drawn; its drawn position is always recomputed from
     * thumbRadius.
     */
    private float thumbX = -1, thumbRadius = -1;

    private int color;

    private Paint edgePaint, trackPaint, thumbPaint;

    private OnSeekBarChangeListener listener;

    public interface OnSeekBarChangeListener {
        void onSizeSelected(ColorfulSeekBar seekBar, int size);
    }

    public ColorfulSeekBar(Context context) {
        super(context);
        initSizes();
    }

    public ColorfulSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes();
    }

    public ColorfulSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSizes();
    }

    private void initSizes() {
        // Defaults of 2dp and 10dp converted to pixels with truncation; at density 2.75, 2dp
        // becomes 5.
        this.minRadius = dpToPx(2);
        this.maxRadius = dpToPx(10);
    }

    /**
     * 设置盘区半径
     *
     * @param min min `半径`
     * @param max max `半径`
     */
    public void setRange(int min, int max) {
        // The values are taken as pixels, unlike the dp defaults. The current radius is pulled
        // into the new range the next time getSlideX runs.
        this.minRadius = min;
        this.maxRadius = max;
        invalidate();
    }

    /**
     * 设置滑块颜色
     *
     * @param color 颜色
     */
    public void setColor(int color) {
        initThumbPaint();
        this.color = color;
        this.thumbPaint.setColor(this.color);
        invalidate();
    }

    /**
     * 设置滑块直径
     *
     * @param width 直径
     */
    public void setSize(float width) {
        // The incoming value is a diameter, so it is clamped to twice the radius bounds before
        // being halved.
        if (width < this.minRadius * 2) {
            width = this.minRadius * 2;
        } else if (width > this.maxRadius * 2) {
            width = this.maxRadius * 2;
        }
        this.thumbRadius = width / 2;
        this.thumbX = Math.max(0f, getSlideX());

        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) {
            // Touches on a disabled bar are consumed but change nothing.
            return true;
        }
        float x = e.getX(), y = e.getY();
        this.thumbX = x;
        // The x range is limited to the centres of the two edge circles, which is the same span
        // xToRadius maps onto the radius range.
        if (this.thumbX < getPaddingLeft() + this.minRadius) {
            this.thumbX = getPaddingLeft() + this.minRadius;
        }
        if (this.thumbX > getWidth() - getPaddingRight() - this.maxRadius) {
            this.thumbX = getWidth() - getPaddingRight() - this.maxRadius;
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            // The reported size is the diameter from the last ACTION_MOVE; down and up events do
            // not recompute the radius.
            case MotionEvent.ACTION_UP:
                if (null != this.listener) {
                    this.listener.onSizeSelected(this, (int) (this.thumbRadius * 2));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                this.thumbRadius = xToRadius(thumbX);
                break;
            default:
                break;
        }
        invalidate();
        return true; // 消耗点击事件
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawLeftEdge(canvas);
        drawRightEdge(canvas);
        drawTrack(canvas);
        drawThumb(canvas);
    }

    public static int dpToPx(float dp) {
        return (int) (dp * DuRecorderApplication.getAppContext().getResources().getDisplayMetrics().density);
    }

    private void drawLeftEdge(Canvas canvas) {
        initEdgePaint();
        canvas.drawCircle(getPaddingLeft() + this.minRadius, getHeight() / 2, this.minRadius, this.edgePaint);
    }

    private void drawRightEdge(Canvas canvas) {
        initEdgePaint();
        canvas.drawCircle(getWidth() - getPaddingRight() - this.maxRadius, getHeight() / 2, this.maxRadius, this.edgePaint);
    }

    private void initEdgePaint() {
        if (null == this.edgePaint) {
            this.edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.edgePaint.setStyle(Paint.Style.STROKE);
            this.edgePaint.setColor(0xFFBBBBBB);
            this.edgePaint.setStrokeWidth(3.0f);
        }
    }

    private void drawTrack(Canvas canvas) {
        initTrackPaint();
        // The track starts and ends one radius inward from each edge circle's centre, so it meets
        // the circles at their inner edges.
        float left = getPaddingLeft() + this.minRadius * 2;
        float right = getWidth() - getPaddingRight() - this.maxRadius * 2;
        float y = getHeight() / 2;
        canvas.drawLine(left, y, right, y, this.trackPaint);
    }

    private void initTrackPaint() {
        if (null == this.trackPaint) {
            this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.trackPaint.setStyle(Paint.Style.STROKE);
            this.trackPaint.setColor(0xFFBBBBBB);
            this.trackPaint.setStrokeWidth(4.0f);
        }
    }

    private void drawThumb(Canvas canvas) {
        initThumbPaint();
        if (thumbX < 0) {
            return;
        }
        // The colour is reapplied on every draw, so toggling enabled switches the thumb between
        // the picked colour and grey.
        if(isEnabled()) {
            this.thumbPaint.setColor(this.color);
        }else{
            this.thumbPaint.setColor(0xFF8D8D8D);
        }
        canvas.drawCircle(getSlideX(), getHeight() / 2, thumbRadius, this.thumbPaint);
    }

    private void initThumbPaint() {
        if (null == this.thumbPaint) {
            this.thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.thumbPaint.setStyle(Paint.Style.FILL);
        }
    }

    private float xToRadius(float x) {
        if (x < getPaddingLeft() + this.minRadius) {
            x = getPaddingLeft() + this.minRadius;
        }
        if (x > getWidth() - getPaddingRight() - this.maxRadius) {
            x = getWidth() - getPaddingRight() - this.maxRadius;
        }
        // Linear map from the clamped x onto [minRadius, maxRadius]. For example, with no padding,
        // width 300 and radii 4 and 20, totalWidth is 276, and x = 142 gives 4 + 138/276 * 16 =
        // 12.
        float totalWidth = getWidth() - getPaddingRight() - getPaddingLeft() - this.minRadius - this.maxRadius;
        return this.minRadius + 1f * (x - getPaddingLeft() - this.minRadius) / totalWidth * (this.maxRadius - this.minRadius);
    }

    private float getSlideX() {
        // Clamps thumbRadius in place, then inverts xToRadius; with the same numbers, radius 12
        // maps back to 8/16 * 276 + 4 = 142.
        if (this.thumbRadius < this.minRadius) this.thumbRadius = this.minRadius;
        if (this.thumbRadius > this.maxRadius) this.thumbRadius = this.maxRadius;
        float x0 = getPaddingLeft() + this.minRadius;
        float totalWidth = getWidth() - getPaddingRight() - getPaddingLeft() - this.minRadius - this.maxRadius;
        return 1f * (this.thumbRadius - this.minRadius) / (this.maxRadius - this.minRadius) * totalWidth + x0;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }
}
