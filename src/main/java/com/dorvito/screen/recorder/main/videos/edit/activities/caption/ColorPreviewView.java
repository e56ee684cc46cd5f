/*
 * Draws a colour swatch: a rectangle filled with the preview colour, with an optional triangular
 * tail pointing down from the middle of its bottom edge. The outline path is built once per size
 * change. For that reason, showTail and setTailSize only take effect at the next size change. The
 * outline is drawn in the edge colour only when the preview colour is exactly white, so that a
 * white swatch stays visible on a light background.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.calrevel.R;

public class ColorPreviewView extends View{
    private Paint previewPaint;
    private Paint edgePaint;
    private Path edgePath;

    private float edgeRadius;

    private int tailSize;
    /**
     * Off by default. When enabled, the shape is inset by tailSize on every side to leave room for
     * the tail.
     */
    private boolean tailEnabled = false;

    private int edgeColor;

    public ColorPreviewView(Context context) {
        super(context);
        initPaints(context);
    }

    public ColorPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public ColorPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context){
        Resources res = getResources();

        tailSize = getResources().getDimensionPixelSize(R.dimen.right_side);
        edgeRadius = res.getDimension(R.dimen.expanded_menu);

        //create paint for edge
        edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        edgePaint.setStyle(Paint.Style.STROKE);

        //create paint for preview
        previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setEdgeLineWidth(int width){
        edgePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setEdgeLineColor(int color){
        edgeColor = color;
        invalidate();
    }

    public void setPreviewColor(int color){
        previewPaint.setColor(color);
        invalidate();
    }

    /**
     * Only sets the flag: neither the path nor the view is rebuilt, so this must run before layout
     * for the tail to appear.
     */
    public void showTail(){
        tailEnabled = true;
    }

    public void setTailSize(int tailSize) {
        this.tailSize = tailSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        edgePath = buildPath();
    }

    /**
     * Example with no padding, a 100x60 view and tail 10: the rectangle runs from (10,10) to
     * (90,50), the tail passes through (60,50), (50,60) and (40,50), and its tip touches the
     * bottom edge.
     */
    private Path buildPath(){
        int tail = 0;
        if (tailEnabled){
            tail = tailSize;
        }

        int paddingLeft = getPaddingLeft() + tail;
        int paddingTop = getPaddingTop() + tail;
        int engineWidth = getWidth() - getPaddingRight() - tail;
        int engineHeight = getHeight() - getPaddingBottom() - tail;

        Path path = new Path();
        path.moveTo(paddingLeft, paddingTop);
        path.lineTo(engineWidth, paddingTop);
        path.lineTo(engineWidth, engineHeight);
        if (tailEnabled){
            path.lineTo(getWidth()/2 + tail, engineHeight);
            path.lineTo(getWidth()/2, engineHeight + tail);
            path.lineTo(getWidth()/2 - tail, engineHeight);
        }
        path.lineTo(paddingLeft, engineHeight);
        path.lineTo(paddingLeft, paddingTop);
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fill uses the same path as the outline, so the tail is filled too.
        canvas.drawPath(edgePath, previewPaint);

        //if the preview color is white, set the edge color;
        //otherwise, make the edge transparent
        if (previewPaint.getColor() == Color.WHITE){
            edgePaint.setColor(edgeColor);
        }else{
            edgePaint.setColor(Color.TRANSPARENT);
        }

        canvas.drawPath(edgePath, edgePaint);
    }
}
