/*
 * Builds button backgrounds from a single color: a rounded fill, and a darker copy shown while the
 * view is pressed.
 */
package com.calrevel.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtil {

    /**
     * A rounded background in the given color, darker while pressed.
     */
    public static Drawable makeSelector(int color, int corner) {
        StateListDrawable selector = new StateListDrawable();
        // The pressed state goes in first because StateListDrawable uses the first matching entry,
        // and the empty state set matches every state.
        selector.addState(new int[]{android.R.attr.state_pressed}, makeRound(darken(color), corner));
        selector.addState(new int[]{}, makeRound(color, corner));
        return selector;
    }

    private static GradientDrawable makeRound(int color, int corner) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The corner radius is in pixels.
        drawable.setCornerRadius(corner);
        return drawable;
    }

    private static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales brightness (HSV value) by 0.8 and keeps hue, saturation and alpha; white (value
        // 1.0) becomes 0.8, a gray of 204 per channel.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
