/*
 * Keeps a source bitmap, a pixelated copy of it, finished strokes and one stroke in progress, all
 * in picture pixels. A fit-centre matrix maps picture to view for drawing, and its inverse maps
 * touches back into the picture, so strokes stay put across size changes. Mosaic strokes paint
 * with a shader of the pixelated copy and so reveal blocks aligned to the picture; brush strokes
 * paint red. Loading a picture clears every stroke. getImageZoomRect and the display-rect listener
 * tell other views, such as the crop overlay, where the picture sits.
 */
package com.dorvito.screen.recorder.main.picture.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a picture fitted to the view and lets the finger paint over it: PATH paints mosaic
 * (pixelated blocks of the picture itself), BRUSH paints a solid colour. Strokes are kept in picture
 * pixels, so getMosaicBitmap renders them at the picture's own size.
 */
public class MosaicView extends View {
    public enum Mode {
        NONE, PATH, BRUSH
    }

    /** Longest side a decoded source keeps; larger pictures are sampled down. */
    private static final int MAX_SIDE = 2048;
    /** Mosaic blocks across the longer side of the picture. */
    private static final int BLOCKS = 48;

    private Bitmap srcBitmap;
    private Paint mosaicPaint;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float strokeWidthPx;
    private final int brushColor = Color.RED;

    private final List<Stroke> strokes = new ArrayList<>();
    private Stroke currentStroke;
    /**
     * NONE lets touches pass through to views below.
     */
    private Mode mode = Mode.NONE;

    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    /**
     * View-space rect of the picture, empty until a picture and a size exist.
     */
    private final RectF displayRect = new RectF();
    private OnImageDisplayRectChangedListener displayRectListener;

    public MosaicView(Context context) {
        this(context, null);
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidthPx = 24 * getResources().getDisplayMetrics().density;
    }

    /**
     * May run on a worker thread: decodes the file, then lays the picture out on the UI thread.
     */
    public void setSrcPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: fills outWidth and outHeight without decoding pixels.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Power-of-two sample until the longest side fits: a 5000 px side tries 2 (2500, still too
        // long) and then 4 (1250). An unreadable file leaves the sizes at -1, so sample stays 1,
        // the decode returns null and the view is cleared.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        setSrcBitmap(BitmapFactory.decodeFile(path, options));
    }

    /**
     * May run on a worker thread, like setSrcPath; the picture is applied on the main thread.
     */
    public void setSrcBitmap(Bitmap bitmap) {
        Bitmap mosaic = null;
        if (bitmap != null) {
            // Block size from the longest side: a 1920x1080 picture gets 40 px blocks, is shrunk
            // to 48x27, then scaled back to 1920x1080 without filtering, so each small pixel
            // becomes a sharp 40 px square.
            int block = Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight()) / BLOCKS);
            Bitmap small = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, bitmap.getWidth() / block), Math.max(1, bitmap.getHeight() / block), false);
            mosaic = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
        }
        // Scaling runs on the caller's thread; only the field updates below run on the main
        // thread.
        final Bitmap src = bitmap;
        final Bitmap pixelated = mosaic;
        Runnable apply = () -> {
            srcBitmap = src;
            mosaicPaint = null;
            if (pixelated != null) {
                // The shader is in picture pixels; drawing under the view matrix keeps its blocks
                // aligned with the picture underneath.
                mosaicPaint = newStrokePaint();
                mosaicPaint.setShader(new BitmapShader(pixelated, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            }
            // Old strokes belong to the old picture and are dropped.
            strokes.clear();
            currentStroke = null;
            updateMatrix();
            invalidate();
        };
        // On the main looper's queue, so it runs before anything the caller posts afterwards.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            new Handler(Looper.getMainLooper()).post(apply);
        }
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        cancelEditing();
    }

    public void setOnImageDisplayRectChangedListener(OnImageDisplayRectChangedListener listener) {
        this.displayRectListener = listener;
    }

    public boolean hasChanges() {
        // Counts a stroke still being drawn; canUndo counts only finished ones.
        return !strokes.isEmpty() || currentStroke != null;
    }

    public boolean canUndo() {
        return !strokes.isEmpty();
    }

    /**
     * Drops the stroke being drawn; finished strokes stay.
     */
    public void cancelEditing() {
        if (currentStroke != null) {
            currentStroke = null;
            invalidate();
        }
    }

    public void resetMosaic() {
        strokes.clear();
        currentStroke = null;
        invalidate();
    }

    /**
     * Where the picture is drawn in this view, or null before a picture and a size exist.
     */
    public Rect getImageDisplayRect() {
        if (srcBitmap == null || displayRect.isEmpty()) {
            return null;
        }
        Rect rect = new Rect();
        displayRect.round(rect);
        return rect;
    }

    public RectF getImageZoomRect() {
        // A copy, so callers may offset it freely; empty rather than null before layout.
        return new RectF(displayRect);
    }

    /**
     * A new bitmap of the picture with every finished stroke painted in; null without a picture.
     */
    public Bitmap getMosaicBitmap() {
        if (srcBitmap == null) {
            return null;
        }
        // Drawn without the view matrix, since strokes are already in picture pixels; the stroke
        // in progress is left out.
        Bitmap result = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        for (Stroke stroke : strokes) {
            drawStroke(canvas, stroke);
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        RectF old = new RectF(displayRect);
        if (srcBitmap == null || getWidth() == 0 || getHeight() == 0) {
            displayRect.setEmpty();
            return;
        }
        RectF src = new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        // The inverse turns touch positions into picture pixels in onTouchEvent.
        matrix.invert(inverse);
        matrix.mapRect(displayRect, src);
        // Listeners hear only real changes, such as a new picture or a resize, and receive the
        // rounded rect.
        if (!displayRect.equals(old) && displayRectListener != null) {
            displayRectListener.onImageDisplayRectChanged(getImageDisplayRect());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (srcBitmap == null) {
            return;
        }
        canvas.save();
        // Everything drawn from here until restore is in picture pixels.
        canvas.concat(matrix);
        canvas.drawBitmap(srcBitmap, 0, 0, bitmapPaint);
        for (Stroke stroke : strokes) {
            drawStroke(canvas, stroke);
        }
        if (currentStroke != null) {
            drawStroke(canvas, currentStroke);
        }
        canvas.restore();
    }

    private void drawStroke(Canvas canvas, Stroke stroke) {
        Paint paint;
        if (stroke.mode == Mode.PATH) {
            // Mosaic strokes are skipped when no pixelated copy exists.
            if (mosaicPaint == null) {
                return;
            }
            paint = mosaicPaint;
        } else {
            paint = newStrokePaint();
            paint.setColor(brushColor);
        }
        // The mosaic paint is shared by all mosaic strokes, so its width is set again for each one
        // before drawing.
        paint.setStrokeWidth(stroke.width);
        canvas.drawPath(stroke.path, paint);
    }

    private Paint newStrokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mode == Mode.NONE || srcBitmap == null) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Width converted from view to picture pixels: at density 2 the 48 px brush over a
                // picture shown at half size becomes 96 picture pixels, so it looks the same on
                // screen and covers the same area in getMosaicBitmap.
                currentStroke = new Stroke(mode, strokeWidthPx / matrix.mapRadius(1f));
                currentStroke.path.moveTo(point[0], point[1]);
                // A zero-length segment, so a tap alone paints a round dot through the round cap.
                currentStroke.path.lineTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null) {
                    currentStroke.path.lineTo(point[0], point[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentStroke != null) {
                    // Only finished strokes reach getMosaicBitmap.
                    strokes.add(currentStroke);
                    currentStroke = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture leaves no stroke.
                currentStroke = null;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private static class Stroke {
        final Mode mode;
        /**
         * In picture pixels, fixed when the stroke starts.
         */
        final float width;
        final Path path = new Path();

        Stroke(Mode mode, float width) {
            this.mode = mode;
            this.width = width;
        }
    }

    public interface OnImageDisplayRectChangedListener {
        void onImageDisplayRectChanged(Rect rect);
    }
}
