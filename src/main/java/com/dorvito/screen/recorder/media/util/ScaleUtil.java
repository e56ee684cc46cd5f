/*
 * Computes the Rect, in canvas pixels, where a source of a given size should be drawn under a
 * scale mode. FIT_CENTER, CENTER_CROP and CENTER_INSIDE each scale by one uniform factor and
 * centre the result. Any other mode fills the whole canvas. Each step is logged through Logger.
 */
package com.dorvito.screen.recorder.media.util;

import android.graphics.Rect;

import com.dorvito.screen.recorder.utils.Logger;

public class ScaleUtil {

    public enum ScaleType {
        UNKNOWN(-1),
        FIT_XY(0),
        FIT_CENTER(1),
        CENTER_CROP(2),
        CENTER_INSIDE(3);

        final int code;

        ScaleType(int code) {
            this.code = code;
        }
    }

    /**
     * A non-positive canvas throws. A non-positive source size, FIT_XY, UNKNOWN or null all return
     * the full canvas rectangle.
     */
    public static Rect scale(int canvasWidth, int canvasHeight, int sourceWidth, int sourceHeight, ScaleType scaleType) {
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            throw new IllegalArgumentException("canvas width and height <= 0");
        }
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return new Rect(0, 0, canvasWidth, canvasHeight);
        }

        if (scaleType == ScaleType.FIT_CENTER) {
            return fitCenter(canvasWidth, canvasHeight, sourceWidth, sourceHeight);
        } else if (scaleType == ScaleType.CENTER_CROP) {
            return centerCrop(canvasWidth, canvasHeight, sourceWidth, sourceHeight);
        } else if (scaleType == ScaleType.CENTER_INSIDE) {
            return centerInside(canvasWidth, canvasHeight, sourceWidth, sourceHeight);
        }

        return new Rect(0, 0, canvasWidth, canvasHeight);
    }

    private static Rect fitCenter(int canvasWidth, int canvasHeight, int sourceWidth, int sourceHeight) {
        log("before: source:" + sourceWidth + "x" + sourceHeight + " canvas:" + canvasWidth + "x" + canvasHeight);

        float sw = sourceWidth;
        float sh = sourceHeight;

        float dx = canvasWidth * 1.0f / sw;
        float dy = canvasHeight * 1.0f / sh;
        // Taking the smaller factor fits the whole source inside the canvas. For a 200x100 source
        // on a 100x100 canvas, the factor is min(0.5, 1) = 0.5, giving 100x50 placed at Rect(0,
        // 25, 100, 75).
        float factor = Math.min(dx, dy);
        // The int cast truncates, so the drawn size can be a pixel short of the exact product and
        // centring rounds toward zero.
        int targetWidth = (int) (sw * factor);
        int targetHeight = (int) (sh * factor);
        int left = (canvasWidth - targetWidth) / 2;
        int top = (canvasHeight - targetHeight) / 2;

        log("finally fit_center: source:" + left + "," + top + "," + targetWidth + "," + targetHeight + " canvas:" + canvasWidth + "x" + canvasHeight);
        return new Rect(left, top, left + targetWidth, top + targetHeight);
    }

    private static Rect centerCrop(int canvasWidth, int canvasHeight, int sourceWidth, int sourceHeight) {
        log("before: source:" + sourceWidth + "x" + sourceHeight + " canvas:" + canvasWidth + "x" + canvasHeight);

        float sw = sourceWidth;
        float sh = sourceHeight;

        float dx = canvasWidth * 1.0f / sw;
        float dy = canvasHeight * 1.0f / sh;
        // Taking the larger factor covers the whole canvas, so the Rect can extend past its edges.
        // For the same 200x100 source on a 100x100 canvas, the factor is 1, giving Rect(-50, 0,
        // 150, 100).
        float factor = Math.max(dx, dy);
        int targetWidth = (int) (sw * factor);
        int targetHeight = (int) (sh * factor);
        int left = (canvasWidth - targetWidth) / 2;
        int top = (canvasHeight - targetHeight) / 2;

        log("finally center_crop: source:" + left + "," + top + "," + targetWidth + "," + targetHeight + " canvas:" + canvasWidth + "x" + canvasHeight);
        return new Rect(left, top, left + targetWidth, top + targetHeight);
    }

    private static Rect centerInside(int canvasWidth, int canvasHeight, int sourceWidth, int sourceHeight) {
        log("before: source:" + sourceWidth + "x" + sourceHeight + " canvas:" + canvasWidth + "x" + canvasHeight);

        float sw = sourceWidth;
        float sh = sourceHeight;

        float dx = canvasWidth * 1.0f / sw;
        float dy = canvasHeight * 1.0f / sh;
        float factor = Math.min(dx, dy);
        // Capping the factor at 1 means a source smaller than the canvas is centred at its own
        // size and never enlarged. A 50x20 source on a 100x100 canvas gives Rect(25, 40, 75, 60).
        factor = Math.min(factor, 1.0f);
        int targetWidth = (int) (sw * factor);
        int targetHeight = (int) (sh * factor);
        int left = (canvasWidth - targetWidth) / 2;
        int top = (canvasHeight - targetHeight) / 2;

        log("finally center_inside: source:" + left + "," + top + "," + targetWidth + "," + targetHeight + " canvas:" + canvasWidth + "x" + canvasHeight);
        return new Rect(left, top, left + targetWidth, top + targetHeight);
    }

    private static void log(String msg) {
        Logger.log("ScaleTypeUtil", msg);
    }
}
