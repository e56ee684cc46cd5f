/*
 * Fills one Paint over a band path and two circles whose centres and radii come from two
 * SpringPoint objects. Callers move the points through the getters, and onDraw rebuilds the path
 * on every frame. Only setIndicatorColor invalidates here, so moving a point shows only once the
 * view is next invalidated.
 */
package com.dorvito.screen.recorder.main.live.common.guide.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Draws SpringIndicator's spring: the head and foot circles and the waisted band joining them.
 */
public class MovingView extends View {
    private final SpringPoint headPoint = new SpringPoint();
    private final SpringPoint footPoint = new SpringPoint();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public MovingView(Context context) {
        super(context);
        // FILL lets the band and both circles merge into a single solid shape.
        paint.setStyle(Paint.Style.FILL);
    }

    public SpringPoint getHeadPoint() {
        return headPoint;
    }

    public SpringPoint getFootPoint() {
        return footPoint;
    }

    /** Also the "indicatorColor" property that SpringIndicator's color animator drives. */
    public void setIndicatorColor(int color) {
        paint.setColor(color);
        // Redraws so the new colour shows at once.
        invalidate();
    }

    /**
     * Rebuilds the band between the circles: two quadratic curves through the midpoint, from the
     * top and bottom edges of the foot circle to those of the head circle.
     */
    public void createPath() {
        // Reset first so the old band does not accumulate in the reused Path.
        path.reset();
        // Both curves bend toward the centres' midpoint: head (100,50) and foot (20,50) give
        // (60,50), which pinches the band into a waist.
        float midX = (headPoint.getX() + footPoint.getX()) / 2;
        float midY = (headPoint.getY() + footPoint.getY()) / 2;
        path.moveTo(footPoint.getX(), footPoint.getY() - footPoint.getRadius());
        path.quadTo(midX, midY, headPoint.getX(), headPoint.getY() - headPoint.getRadius());
        path.lineTo(headPoint.getX(), headPoint.getY() + headPoint.getRadius());
        path.quadTo(midX, midY, footPoint.getX(), footPoint.getY() + footPoint.getRadius());
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilding here means the latest point positions are always drawn.
        createPath();
        canvas.drawPath(path, paint);
        canvas.drawCircle(headPoint.getX(), headPoint.getY(), headPoint.getRadius(), paint);
        canvas.drawCircle(footPoint.getX(), footPoint.getY(), footPoint.getRadius(), paint);
    }
}
