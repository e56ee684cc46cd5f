/*
 * Converts positions from a pixel-sized area or from 0..1 fractions into a target rectangle such
 * as the -1..1 GL space, where either axis may run in reverse. Each coordinate is scaled by the
 * rectangle's absolute width or height and then added to or subtracted from its left or top edge,
 * depending on which way that axis runs. Example with left -1, right 1, bottom -1, top 1 and a
 * 100x50 size: point (25, 10) gives x = -1 + 2 * 0.25 = -0.5 and y = 1 - 2 * 0.2 = 0.6.
 */
package com.dorvito.screen.recorder.media.encoder;

import android.graphics.PointF;

import com.dorvito.screen.recorder.media.util.Size;

public class CoordinateMapper {
    private static final CoordinatesF NORMALIZED_BOUNDS = new CoordinatesF(-1.0F, 1.0F, -1.0F, 1.0F);

    public static class CoordinatesF {
        public float left;
        public float top;
        public float right;
        public float bottom;

        public CoordinatesF() {
        }

        /**
         * Arguments come in the order left, right, bottom, top, which differs from the field
         * order; toString prints that same order.
         */
        public CoordinatesF(float left, float right, float bottom, float top) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            CoordinatesF that = (CoordinatesF) o;

            // Uses exact float equality, so a NaN field makes an object unequal to any other,
            // itself included only by reference.
            return left == that.left && top == that.top && right == that.right && bottom == that.bottom;
        }

        @Override
        public String toString() {
            return "CoordinatesF" + "(" + left + ", " + right + ", " + bottom + ", " + top + ")";
        }
    }

    public static PointF mapPoint(float x, float y,
                                  Size size, CoordinatesF coordinates) {
        return new PointF(mapX(x, size.getWidth(), coordinates), mapY(y, size.getHeight(), coordinates));
    }

    public static PointF mapPoint(float x, float y, CoordinatesF coordinates) {
        return new PointF(mapX(x, coordinates), mapY(y, coordinates));
    }

    /**
     * When left < right, x grows to the right and the scaled offset is added; otherwise it is
     * subtracted from left.
     */
    public static float mapX(float x, int width, CoordinatesF coordinates) {
        if (coordinates.left < coordinates.right) {
            return coordinates.left + scaleX(x, width, coordinates);
        } else {
            return coordinates.left - scaleX(x, width, coordinates);
        }
    }

    public static float mapX(float x, CoordinatesF coordinates) {
        if (coordinates.left < coordinates.right) {
            return coordinates.left + scaleX(x, coordinates);
        } else {
            return coordinates.left - scaleX(x, coordinates);
        }
    }

    /**
     * When bottom < top, pixel y, which grows downward, is subtracted from top; otherwise it is
     * added.
     */
    public static float mapY(float y, int height, CoordinatesF coordinates) {
        if (coordinates.bottom < coordinates.top) {
            return coordinates.top - scaleY(y, height, coordinates);
        } else {
            return coordinates.top + scaleY(y, height, coordinates);
        }
    }

    public static float mapY(float y, CoordinatesF coordinates) {
        if (coordinates.bottom < coordinates.top) {
            return coordinates.top - scaleY(y, coordinates);
        } else {
            return coordinates.top + scaleY(y, coordinates);
        }
    }

    /**
     * A zero width returns 0 and so maps every x onto the left edge, avoiding a division by zero.
     */
    public static float scaleX(float x, int width, CoordinatesF coordinates) {
        if (width == 0) {
            return 0;
        } else {
            return Math.abs(coordinates.right - coordinates.left) * (x / width);
        }
    }

    /**
     * Expects x already normalized to 0..1 of the source width.
     */
    public static float scaleX(float x, CoordinatesF coordinates) {
        return Math.abs(coordinates.right - coordinates.left) * x;
    }

    public static float scaleY(float y, int height, CoordinatesF coordinates) {
        if (height == 0) {
            return 0;
        } else {
            return Math.abs(coordinates.top - coordinates.bottom) * (y / height);
        }
    }

    public static float scaleY(float y, CoordinatesF coordinates) {
        return Math.abs(coordinates.top - coordinates.bottom) * y;
    }
}
