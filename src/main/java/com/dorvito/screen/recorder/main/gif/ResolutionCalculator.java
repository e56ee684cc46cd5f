/*
 * Scales a video frame size down so the longer side is at most 480 px, then rounds both sides down
 * to even numbers.
 */
package com.dorvito.screen.recorder.main.gif;

import android.util.Pair;

/**
 * Size of a GIF made from a video frame: the aspect ratio is kept, the longer side is at most
 * MAX_SIDE and both sides are even.
 */
public class ResolutionCalculator {
    static final int MAX_SIDE = 480;

    public static Pair<Integer, Integer> calculate(int width, int height) {
        // Non-positive sizes fall back to a 240×240 square.
        if (width <= 0 || height <= 0) {
            return new Pair<>(240, 240);
        }
        // Never scales up. 1080×1920 gives a scale of 0.25 and 270×480, while 333×101 keeps a
        // scale of 1 and becomes 332×100 after the even rounding.
        float scale = Math.min(1f, MAX_SIDE / (float) Math.max(width, height));
        // &~1 clears the lowest bit. The floor of 2 keeps a thin side, such as the 1 of 1×1000
        // (which rounds to 0), at a valid 2 px.
        int w = Math.max(2, Math.round(width * scale) & ~1);
        int h = Math.max(2, Math.round(height * scale) & ~1);
        return new Pair<>(w, h);
    }
}
