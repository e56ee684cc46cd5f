/*
 * Holds one decoration placed on the video: its center, its size with spacing added on every side,
 * its rotation and visibility, and the transparent paint used by the default content drawing. draw
 * rotates the canvas around the center and translates to the content's top-left, and containsPoint
 * un-rotates a touch point before testing the bounds.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.decor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;

public class DecorItem {
    long id;
    long timestamp;
    float centerX;
    float centerY;
    float width;
    float height;
    float rotation;

    boolean visible = true;

    private float spaceSize;
    private Paint paint;

    public DecorItem(float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setAntiAlias(true);
        // The default spacing comes from a dimension resource, so the constructor needs the
        // application context to be ready.
        spaceSize = DuRecorderApplication.getAppContext().getResources().getDimension(R.dimen.durec_text_decor_default_space_size);
    }

    public DecorItem(DecorItem other) {
        id = other.id;
        timestamp = other.timestamp;
        centerX = other.getCenterX();
        centerY = other.getCenterY();
        width = other.width;
        height = other.height;
        rotation = other.rotation;
        visible = other.visible;
        // The paint is duplicated so that the copy and the source can change their paints
        // independently.
        paint = new Paint(other.paint);
        spaceSize = other.getSpaceSize();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public float getSpaceSize() {
        return spaceSize;
    }

    public void setSpaceSize(float spaceSize) {
        this.spaceSize = spaceSize;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public float getWidth() {
        return width;
    }

    // the stored size includes the spacing on both sides
    public void setWidth(float width) {
        // Example: with spaceSize 8, setWidth(100) stores 116, and getContentWidth returns 100.
        this.width = width + spaceSize * 2;
    }

    public float getContentWidth() {
        return width - spaceSize * 2;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height + spaceSize * 2;
    }

    public float getContentHeight() {
        return height - spaceSize * 2;
    }

    public void scale(float scale) {
        // Spacing scales together with the size, so the content size scales by the same factor.
        // With spaceSize 8 and width 116, scale(2) gives 232 and 16, so the content width becomes
        // 200.
        width *= scale;
        height *= scale;
        spaceSize *= scale;
    }

    public void  scaleX(float scaleX) {
        centerX *= scaleX;
    }

    public void scaleY(float scaleY) {
        centerY *= scaleY;
    }

    public void scaleWidth(float ratio) {
        // Only the outer width changes here and the spacing stays the same, so the content width
        // becomes width * ratio - 2 * spaceSize.
        width *= ratio;
    }

    public void scaleHeight(float ratio) {
        height *= ratio;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void draw(Canvas canvas) {
        canvas.save();

        // Content origin is the bounds corner moved in by the spacing. Example: center 100, width
        // 116 and space 8 give 100 - 58 + 8 = 50.
        float paddingLeft = centerX - width / 2 + spaceSize;
        float paddingTop = centerY - height / 2 + spaceSize;

        canvas.rotate(getRotation(), centerX, centerY);
        canvas.translate(paddingLeft, paddingTop);

        drawContent(canvas);
        canvas.restore();
    }

    protected void drawContent(Canvas canvas) {
        // The base paint is transparent, so this draws nothing visible.
        canvas.drawRect(getBounds(), paint);
    }

    public RectF getBounds() {
        return new RectF(
                centerX - width / 2,
                centerY - height / 2,
                centerX + width / 2,
                centerY + height / 2);
    }

    boolean containsPoint(float x, float y) {
        RectF bounds = getBounds();
        Matrix matrix = new Matrix();
        // Rotating the point by the negative angle around the center lets the plain, unrotated
        // bounds stand in for the rotated item.
        matrix.setRotate(-getRotation(), bounds.centerX(), bounds.centerY());
        float[] temp = new float[2];
        matrix.mapPoints(temp, new float[]{x, y});
        return bounds.contains(temp[0], temp[1]);
    }
}
