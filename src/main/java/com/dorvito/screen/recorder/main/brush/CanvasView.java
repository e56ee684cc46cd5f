/*
 * Records finger drawing into an offscreen ARGB bitmap that onDraw copies to the screen. It also
 * keeps each gesture as a Stroke of size-normalised points, so undo can clear the bitmap and
 * replay the strokes that remain. A touch-down starts a stroke with the size and colour from
 * BrushSettings and the current mode, and each move draws a segment straight into the bitmap with
 * brushPaint and appends a point. Mode 0 draws; mode 1 erases by drawing with a CLEAR transfer
 * mode that makes pixels transparent. The bitmap and its Canvas exist only after the first
 * onSizeChanged with a non-zero size, and both touch handling and undo draw into that Canvas.
 */
package com.dorvito.screen.recorder.main.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class CanvasView extends View {
    private Paint bitmapPaint;
    private Paint brushPaint;
    private PointF lastPoint;
    private int width, height;

    private Bitmap bitmap;
    private Canvas canvas;
    private Stroke currentStroke;

    private List<Stroke> strokes = new ArrayList<Stroke>();
    /**
     * Shared by every view and every Stroke; CLEAR sets the covered pixels to fully transparent
     * rather than painting a colour.
     */
    private static PorterDuffXfermode eraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private int mode = 0; // 0 -> 画笔，1 -> 橡皮檫

    public void setColor(int color) {
        brushPaint.setColor(color);
    }

    public void setWidth(int width) {
        brushPaint.setStrokeWidth(width);
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public int toggleMode() {
        // Flips between 0 and 1. The new Xfermode applies to live drawing, while strokes already
        // recorded keep the mode they were started with.
        mode = 1 - mode;

        if (mode == 0) {
            brushPaint.setXfermode(null);
        } else if (mode == 1) {
            brushPaint.setXfermode(eraserMode);
        }

        return mode;
    }

    public int getMode() {
        return mode;
    }

    public CanvasView(Context context) {
        this(context, null);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        brushPaint.setAntiAlias(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);

        lastPoint = new PointF();
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        // Zero sizes are ignored, so the bitmap is never created with a zero dimension and width
        // and height stay usable as divisors in addPoint.
        if (w > 0 && h > 0) {
            width = w;
            height = h;
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            } else {
                // The existing drawing is stretched to the new size rather than redrawn. For
                // example, going from 1080x1920 to 1920x1080 scales by about 1.78 horizontally and
                // 0.5625 vertically; when the old size is unknown, the copy keeps a scale of 1.
                float scalex = 1.0f, scaley = 1.0f;
                if (oldw != 0 && oldh != 0) {
                    scalex = 1.0f * w / oldw;
                    scaley = 1.0f * h / oldh;
                }
                Matrix matrix = new Matrix();
                matrix.setScale(scalex, scaley);
                Bitmap oldBmp = bitmap;
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The same Canvas is re-pointed at the new bitmap before the old one is recycled,
                // so later drawing never targets a recycled bitmap.
                canvas.setBitmap(bitmap);
                oldBmp.recycle();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastPoint.set(x, y);
                // Each press opens a new stroke. Its size and colour come from BrushSettings, not
                // from brushPaint, and they are what undo replays.
                startStroke(
                        BrushSettings.getInstance(DuRecorderApplication.getAppContext()).getSize(),
                        BrushSettings.getInstance(DuRecorderApplication.getAppContext()).getColor(),
                        mode);
                addPoint(x, y);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                {
                    // Draws only the segment since the previous event, directly into the bitmap,
                    // so after invalidate the screen shows it without replaying anything.
                    canvas.drawLine(lastPoint.x, lastPoint.y, x, y, brushPaint);
                    lastPoint.set(x, y);
                    addPoint(x, y);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A release at exactly the position of the last recorded event draws a dot, which
                // makes a tap without movement visible.
                if (lastPoint.x == x && lastPoint.y == y) {
                    canvas.drawPoint(x, y, brushPaint);
                } else {
                    canvas.drawLine(lastPoint.x, lastPoint.y, x, y, brushPaint);
                }
                addPoint(x, y);
                break;
            }
        }
        invalidate();
        // Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first non-zero layout there is no bitmap, so nothing is drawn.
        if (null != bitmap) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    private Paint cachePaint;
    private Paint clearPaint;
    /**
     * 撤回上一笔绘图
     */
    public void undo() {
        Logger.log("CanvasView", "revoke");
        // Only the newest stroke is dropped; with an empty list the canvas is still cleared and
        // redrawn.
        if (strokes.size() >= 1) {
            strokes.remove(strokes.size() - 1);
        }
        Logger.log("CanvasView", "Frame size:"+strokes.size());
        if (null == clearPaint) {
            clearPaint = new Paint();
            clearPaint.setColor(Color.WHITE);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        // Wipes the whole bitmap to transparent so the surviving strokes can be replayed from
        // scratch.
        canvas.drawRect(0,0, width, height, clearPaint);
        if (strokes.size() == 0) {
            invalidate();
        } else {
            if (null == cachePaint) {
                // Copied from brushPaint once to inherit its round caps and joins and its stroke
                // style. Each Stroke then overwrites the colour, width and transfer mode on this
                // copy, leaving brushPaint untouched.
                cachePaint = new Paint(brushPaint);
            }
            for (int i = 0;i < strokes.size();i++) {
                // width and height act as the scale factors that turn the stored 0..1 coordinates
                // back into pixels.
                strokes.get(i).draw(canvas, cachePaint, width, height);
            }
            invalidate();
        }
    }

    /**
     * One recorded gesture: its brush width, colour and eraser flag, plus its touch points stored
     * as fractions of the view size.
     */
    private static class Stroke {
        private List<PointF> points = new ArrayList<PointF>();
        private int width, color;
        private int eraser;

        Stroke(int width, int color, int eraser) {
            this.width = width;
            this.color = color;
            this.eraser = eraser;
        }

        void addPoint(PointF point) {
            this.points.add(point);
        }

        void draw(Canvas canvas, Paint paint, float scalex, float scaley) {
            // 设置笔刷属性
            paint.setColor(color);
            paint.setStrokeWidth(width);
            if (eraser == 0) {
                paint.setXfermode(null);
            } else {
                paint.setXfermode(eraserMode);
            }
            // Walks consecutive pairs of points, so three points give two segments and a stroke
            // with a single point draws nothing. Identical neighbouring points draw a dot.
            for (int i = 0, j = 1, limit = points.size() - 1;i < limit;i++, j++) {
                PointF from = points.get(i), to = points.get(j);
                if (from.x == to.x && from.y == to.y) {
                    canvas.drawPoint(from.x * scalex, from.y * scaley, paint);
                } else {
                    canvas.drawLine(from.x * scalex, from.y * scaley, to.x * scalex, to.y * scaley, paint);
                }
            }
        }
    }

    private void addPoint(float x, float y) {
        // Stores coordinates relative to the view size, so undo can redraw strokes at the current
        // size after a resize; for example, x 540 on a 1080-pixel-wide view becomes 0.5.
        PointF point = new PointF(x / width, y / height);
        if (null != currentStroke) {
            currentStroke.addPoint(point);
        }
    }

    private void startStroke(int width, int color, int eraser) {
        // A new Stroke is created unless the current one has no points yet, in which case that one
        // is reused. Either way, the chosen stroke is appended to the list.
        if (null == currentStroke) {
            currentStroke = new Stroke(width, color, eraser);
        } else if (currentStroke.points.size() > 0) {
            currentStroke = new Stroke(width, color, eraser);
        }
        strokes.add(currentStroke);
    }
}
