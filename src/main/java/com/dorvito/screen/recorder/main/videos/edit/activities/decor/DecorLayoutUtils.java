/*
 * Moves a decoration's rectangle so that its rotated bounding box overlaps an area shrunk by a
 * margin. Both the caller's decor and the caller's area are changed in place.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.decor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.utils.Logger;

public class DecorLayoutUtils {
    /**
     * 将范围移动，以保证旋转 rotation 角度之后与缩小后的 area 相交
     */
    public static void keepDecorInArea(Context context, RectF decor,
                                       float rotation, Rect area) {
        int baseMargin = context.getResources().getDimensionPixelSize(
                R.dimen.durec_text_decor_default_space_size);
        int minMargin = baseMargin * 8;
        int iMaxMargin = Math.min(area.width(), area.height()) / 2 - 5;
        // The margin is eight spacing units but never more than half the shorter side minus 5.
        // Example: an area of 400x300 and a unit of 4 give min(145, 32) = 32.
        int margin = Math.min(iMaxMargin, minMargin);
        area.left += margin;
        area.top += margin;
        area.right -= margin;
        area.bottom -= margin;

        Logger.debug("dus", "pos:" + decor.toString());
        Logger.debug("dus", "area:" + area.toString());

        RectF rotated = new RectF();
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation, decor.centerX(), decor.centerY());
        matrix.mapRect(rotated, decor);

        // The center is read before intersect, because on success intersect overwrites rotated
        // with the overlap.
        float newCenterX = rotated.centerX();
        float newCenterY = rotated.centerY();
        Logger.debug("dus", "rotate:" + rotated.toString());
        if (!rotated.intersect(area.left, area.top, area.right, area.bottom)) {
            Logger.debug("dus", "not intersect");
            if (rotated.right < area.left) {
                // Each shift moves the box just far enough to touch the shrunk area. Example:
                // right 90 and area.left 120 move the center 30 to the right.
                newCenterX = newCenterX + (area.left - rotated.right);
            }
            if (rotated.bottom < area.top) {
                newCenterY = newCenterY + (area.top - rotated.bottom);
            }
            if (rotated.left > area.right) {
                newCenterX = newCenterX - (rotated.left - area.right);
            }
            if (rotated.top > area.bottom) {
                newCenterY = newCenterY - (rotated.top - area.bottom);
            }
        }
        decor.left = newCenterX - decor.width() / 2;
        // Computed from the new left so the width is kept. Example: width 100 and center 300 give
        // left 250 and right 350.
        decor.right = newCenterX * 2 - decor.left;
        decor.top = newCenterY - decor.height() / 2;
        decor.bottom = newCenterY * 2 - decor.top;
        Logger.debug("dus", "final pos:" + decor.toString());
    }
}
