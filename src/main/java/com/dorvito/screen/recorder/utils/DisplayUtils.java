/*
 * getSafeInset returns NotchUtils' notch height when NotchUtils reports a notch and 0 otherwise,
 * and isEdgeInsetEnabled is that same notch check.
 */
package com.dorvito.screen.recorder.utils;

import android.content.Context;

/**
 * Before Android P, the inset a floating window keeps from the screen edge on a notched screen.
 */
public class DisplayUtils {

    public static boolean isEdgeInsetEnabled(Context context) {
        return NotchUtils.hasNotch(context);
    }

    public static int getSafeInset(Context context) {
        return isEdgeInsetEnabled(context) ? NotchUtils.getNotchHeight(context) : 0;
    }
}
