/*
 * Shows a horizontal strip of palette colours and lets the user choose one by touch, with an
 * optional circular cursor drawn at the chosen position. The palette is read from a resource array
 * and painted into a bitmap at the first non-zero size. After that, a touch reads the colour of
 * the bitmap pixel under the finger. onColorPicked fires on each touch event, and onColorReleased
 * fires on release or cancel. setColor and the first layout fire both callbacks with user_trigger
 * false. A colour set before layout is stored and only reported once the palette exists.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import appstacks.message.R;

import com.dorvito.screen.recorder.utils.Logger;

public class ColorView extends View {
    /**
     * Null until the first non-zero size change, which is why setColor skips placing the cursor
     * before then.
     */
    private int[] colors;
    private int colorCount;
    private int edgeInset;
    private int strokeWidth;

    private Paint edgePaint;
    private Paint cursorPaint;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint bitmapPaint;

    private int cursorColor;
    private float cursorX;
    private int selectedX;
    private float stepWidth;
    private int innerRadius;

    /**
     * The cell rectangles are in bitmap coordinates. Adding offsetX turns them into view
     * coordinates.
     */
    private Rect[] colorRects;
    private Rect selectedRect;
    /**
     * The bitmap's left edge in view coordinates. It is negative, so that the centre of the first
     * cell falls exactly at edgeInset.
     */
    private float offsetX;
    private boolean showCursor = false;
    private int currentColor;

    private ColorTouchListener pressListener;
    private ColorPickListener colorListener;

    public ColorView(Context context) {
        super(context);
        initView(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        Resources res = getResources();

        strokeWidth = res.getDimensionPixelSize(R.dimen.abc_textfield_default_mtrl_alpha);

        cursorPaint = new Paint();
        cursorPaint.setColor(getResources().getColor(com.calrevel.R.color.tooltip_frame_dark));
        cursorColor = res.getColor(R.color.design_snackbar_max_width);

        //create paint for edge
        edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        edgePaint.setColor(getResources().getColor(com.calrevel.R.color.notification_template_icon_low_bg));
        edgePaint.setStrokeWidth(strokeWidth);
        edgePaint.setStyle(Paint.Style.STROKE);
    }

    public void setColor(int color){
        currentColor = color;
        if (colors != null){
            cursorX = positionOf(color);
            if (colorListener != null) {
                colorListener.onColorPicked(currentColor, false);
                colorListener.onColorReleased(currentColor, false);
            }
        }

        invalidate();
    }

    /**
     * Returns the view x of the centre of the cell holding this colour. With duplicate colours the
     * last match wins. With no match the result stays colorCount - 1.
     */
    private float positionOf(int color){
        float positon = colorCount - 1;
        for (int i = 0; i < colorCount; i++){
            if (color == colors[i]) {
                positon = (colorRects[i].left + colorRects[i].right) / 2 + offsetX;
            }
        }
        return positon;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w == 0 || h == 0)return;

        // The palette and the bitmap are built only once, so later size changes reuse the first
        // geometry.
        if (bitmap == null) {
            edgeInset = h/2;
            innerRadius = edgeInset - strokeWidth;
            selectedX = edgeInset;

            colors = getResources().getIntArray(com.calrevel.R.array.abc_action_bar_embed_tabs);
            colorCount = colors.length;
            // Example: w 500, h 40, strokeWidth 4 and 9 colours give edgeInset 20, innerRadius 16,
            // stepWidth 460 / 8 = 57.5 and offsetX -8.75. The bitmap is then 517 x 32, and cell i
            // is centred at view x 20 + 57.5 * i.
            stepWidth = (w - 2.0f * edgeInset) / (colorCount - 1.0f);
            offsetX = edgeInset - stepWidth / 2;

            bitmap = Bitmap.createBitmap((int) (w - 2 * offsetX), 2 * innerRadius, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            colorRects = new Rect[colorCount];

            for (int i = 0; i < colorCount; i++) {
                paint.setColor(colors[i]);

                if (i == colorCount - 1) {
                    // The last cell is stretched to the bitmap's right edge minus the stroke
                    // width, so the rounding in i * stepWidth leaves no uncovered strip.
                    colorRects[i] = new Rect((int) (i * stepWidth), 0, bitmap.getWidth() - strokeWidth, 2 * innerRadius);
                    bitmapCanvas.drawRect(colorRects[i], paint);
                } else {
                    colorRects[i] = new Rect((int) (i * stepWidth), 0, (int) ((i + 1) * stepWidth), 2 * innerRadius);
                    bitmapCanvas.drawRect(colorRects[i], paint);
                }

                // The white cell is kept so that it can be outlined, otherwise it would not show
                // against a light background.
                if (colors[i] == Color.WHITE) {
                    selectedRect = colorRects[i];
                }
            }

            cursorX = positionOf(currentColor);
            if (colorListener != null) {
                colorListener.onColorPicked(currentColor, false);
                colorListener.onColorReleased(currentColor, false);
            }
        }

        invalidate();
    }

    private void drawBorder(Canvas canvas, Rect rect){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(cursorColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        canvas.drawRect(rect, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmapPaint == null){
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        canvas.drawBitmap(bitmap, offsetX, strokeWidth, bitmapPaint);
        if (selectedRect != null){
            // The border is drawn into the bitmap itself, not onto the screen canvas, so it
            // becomes part of the strip from the next frame on.
            drawBorder(bitmapCanvas, selectedRect);
        }

        if (showCursor) {
            drawCursor(canvas);
        }

    }

    /**
     * Draws a filled circle in the current colour, then a ring in the cursor colour around it.
     */
    private void drawCursor(Canvas canvas){
        int radius = getHeight()/2;
        cursorPaint.setColor(currentColor);
        canvas.drawCircle(cursorX, radius, radius - strokeWidth / 3, cursorPaint);

        edgePaint.setColor(cursorColor);
        canvas.drawCircle(cursorX, radius,  innerRadius + (strokeWidth / 3) * 2, edgePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();

        // x is clamped to the span between the first and the last cell centre, and y to the bitmap
        // height, so the pixel read below stays inside the bitmap. With the example above, x 20
        // reads bitmap column 28 in cell 0.
        if (x < edgeInset){
            x = edgeInset;
        }

        if (x >= (getWidth() - edgeInset)) {
            x = getWidth() - edgeInset;
        }

        if (y < 0){
            y = 0;
        }

        if (y >= bitmap.getHeight()){
            y = bitmap.getHeight()-1;
        }

        selectedX = x;
        cursorX = selectedX;

        Log.d("ColorView", "onTouchEvent: bitmap w = " + bitmapCanvas.getWidth());
        Log.d("ColorView", "onTouchEvent: x = " + x);

        if (pressListener != null) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                pressListener.onPress(x, y);
            } else if (action == MotionEvent.ACTION_MOVE) {
                pressListener.onMove(x, y);
            } else {
                pressListener.onRelease(x, y);
            }
        }
        // The colour is sampled on row edgeInset, at the touch position moved into bitmap
        // coordinates.
        int col = bitmap.getPixel((int) (selectedX - offsetX), edgeInset);
        Logger.i("ColorView", "You select color is:" + col);
        currentColor = col;

        if (colorListener != null){
            colorListener.onColorPicked(col, true);

            int action = event.getAction();
            // A drag reports the colour on every move, but reports the release only once the
            // gesture ends.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                colorListener.onColorReleased(col, true);
            }

        }

        postInvalidate();

        // Returning true claims the whole gesture, so move and up events keep arriving.
        return true;
    }

    public void setOnColorPickListener(ColorPickListener l){
        colorListener = l;
    }

    /**
     * Does not trigger a redraw: the change shows on the next draw.
     */
    public void setShowCursor(boolean showCursor) {
        this.showCursor = showCursor;
    }

    public void setOnPressDownListener(ColorTouchListener l){
        pressListener = l;
    }

    public interface ColorTouchListener {
        void onPress(int x, int y);
        void onMove(int x, int y);
        void onRelease(int x, int y);
    }


    public interface ColorPickListener{
        /**
         * called whenever the selected color changes
         */
        void onColorPicked(int color, boolean user_trigger);

        /**
         * called when a selection is completed
         */
        void onColorReleased(int color, boolean user_trigger);
    }
}
