/*
 * Paints a horizontal colour strip into a bitmap on each size change and lets the user pick a
 * colour by touching it. The touched pixel's colour goes to the listener as a preview on every
 * event, and as the final choice when the gesture ends. The strip is white at the far left, black
 * at the far right, with a gradient through evenly spaced hues in between.
 */
package com.dorvito.screen.recorder.main.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvito.screen.recorder.utils.Logger;

public class ColorView extends View {

    private OnColorPickListener listener;

    public ColorView(Context context) {
        super(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint, bitmapPaint;
    private Rect rect;

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        if (w == 0 || h == 0) {
            return;
        }
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        if (null == paint) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        // Twelve stops: white at position 0, ten fully saturated hues at positions i/11, and black
        // at position 1.
        int[] colors = new int[12];//颜色数组
        float[] position = new float[12];//颜色分布

        colors[0] = Color.WHITE;
        position[0] = 0f;
        int len = colors.length;
        for (int i = 1;i < len - 1;i++) {
            // Hues are computed in integer steps of 360/9 = 40 degrees, so stops 1 to 10 run 0,
            // 40, ..., 360, the last coming back round to red.
            colors[i] = Color.HSVToColor(new float[]{
                    (360 * (i - 1)) / (len - 1 - 2), 1, 1
            });//色调环中的等分颜色
            position[i] = 1f * i / (len - 1);//颜色位置分布
        }
        colors[len-1] = Color.BLACK;
        position[len-1] = 1f;


        // The gradient spans the full width, but only the middle band from w/24 to 23w/24 is
        // filled with it. With w = 240 that is x 10 to 230, leaving the solid white band at 0 to
        // 10 and the black band at 230 to 240.
        paint.setShader(new LinearGradient(0, 0, w, 0, colors, position, Shader.TileMode.CLAMP));//线性渐变
        rect = new Rect(w/24,0,w*23/24,h);
        canvas.drawRect(rect,paint);
        // Clearing the shader lets the solid bands below use the plain colour set on the paint.
        paint.setShader(null);

        rect = new Rect(0,0,w/24,h);
        paint.setColor(Color.WHITE);
        canvas.drawRect(rect, paint);

        rect = new Rect(w*23/24,0,w,h);// 画黑色
        paint.setColor(Color.BLACK);
        canvas.drawRect(rect, paint);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null == bitmapPaint) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        // Relies on onSizeChanged having already created the bitmap at a non-zero size.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int x = (int)e.getX(), y = (int)e.getY();
        // Clamping keeps coordinates inside the bitmap, so dragging past an edge keeps picking the
        // edge colour instead of reading out of bounds.
        if (x < 0) x = 0;
        if (x >= bitmap.getWidth()) x = bitmap.getWidth() - 1;
        if (y < 0) y = 0;
        if (y >= bitmap.getHeight()) y = bitmap.getHeight() - 1;
        int color = bitmap.getPixel(x, y);
        Logger.log("ColorView", "You select color is:" + color);
        if (null != listener) {
            listener.onColorPreview(color);

            final int action = e.getAction();

            // ACTION_CANCEL also commits, so an interrupted drag still ends with the last
            // previewed colour chosen.
            if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP){
                listener.onColorPicked(color);
            }
        }
        return true; // 消耗点击事件
    }

    public void setOnColorPickListener(OnColorPickListener listener) {
        this.listener = listener;
    }

    /**
     * 颜色选择回调接口
     */
    public interface OnColorPickListener {
        void onColorPreview(int color);
        void onColorPicked(int color);
    }

}
