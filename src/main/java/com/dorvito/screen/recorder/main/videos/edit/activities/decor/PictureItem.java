/*
 * Decodes the bitmap when a path is set and sizes the item to the decoded pixels. setScale then
 * sets the shown size relative to that, and the whole bitmap is stretched into the item's content
 * area when drawn.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.decor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.dorvito.screen.recorder.utils.BitmapUtils;

/**
 * A picture on an ItemCanvas, decoded from its path at most about the wall's size. Its width and
 * height are the shown size (no space around it).
 */
public class PictureItem extends DecorItem {
    private final int wallWidth;
    private final int wallHeight;
    private String path;
    private Bitmap bitmap;
    private final RectF dst = new RectF();

    public PictureItem(float centerX, float centerY, int wallWidth, int wallHeight) {
        super(centerX, centerY);
        this.wallWidth = wallWidth;
        this.wallHeight = wallHeight;
        // No space around the picture, so its frame fits the image.
        setSpaceSize(0);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        // The wall's area, at least 1, is passed as the decode limit. Setting a path resets the
        // shown size to the decoded size and drops any earlier scale.
        bitmap = BitmapUtils.decodeScaledBitmap(path, Math.max(wallWidth * wallHeight, 1));
        setSize(getIntrinsicWidth(), getIntrinsicHeight());
    }

    public int getIntrinsicWidth() {
        // 1 when there is no bitmap, so sizes built from it stay positive.
        return bitmap != null ? bitmap.getWidth() : 1;
    }

    public int getIntrinsicHeight() {
        return bitmap != null ? bitmap.getHeight() : 1;
    }

    /** Shows the picture at scale times its decoded size. */
    public void setScale(float scale) {
        // Not cumulative: a 400×300 decode at scale 0.5 shows 200×150, whatever the scale was
        // before.
        setSize(getIntrinsicWidth() * scale, getIntrinsicHeight() * scale);
    }

    public void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (bitmap != null) {
            dst.set(0, 0, getContentWidth(), getContentHeight());
            // A null source rect takes the whole bitmap and stretches it to the content size.
            canvas.drawBitmap(bitmap, null, dst, null);
        }
    }
}
