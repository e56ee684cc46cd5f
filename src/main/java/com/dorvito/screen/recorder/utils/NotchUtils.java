/*
 * Decides whether the screen has a notch by checking, in order, a system property, two vendor
 * system features and an android dimen resource. getNotchHeight uses the same dimen and falls back
 * to the status bar height. getDimen looks a dimen up by name and yields 0 when no such resource
 * exists.
 */
package com.dorvito.screen.recorder.utils;

import android.content.Context;

/**
 * Notches of the ROMs that had them before Android P: MIUI (ro.miui.notch), Oppo and Vivo
 * (system features), Huawei (notch resource).
 */
public class NotchUtils {

    public static boolean hasNotch(Context context) {
        // Only the exact value "1" counts; any other result falls through to the feature and
        // resource checks.
        if ("1".equals(DeviceRomUtils.getSystemProperty(new java.util.Properties(), "ro.miui.notch"))) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")
                || context.getPackageManager().hasSystemFeature("vivo.hardware.notch")
                || getDimen(context, "notch_height") > 0;
    }

    /** The notch's height: the ROM's notch_height, else the status bar's height. */
    public static int getNotchHeight(Context context) {
        int height = getDimen(context, "notch_height");
        return height > 0 ? height : DeviceRomUtils.getStatusBarHeight(context);
    }

    private static int getDimen(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
