/*
 * On Android P and later, reads the cutout's top safe inset from the decor view's root insets, and
 * returns 0 on earlier versions.
 */
package com.dorvito.screen.recorder.utils;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public class DisplayCutoutUtils {

    /** The top safe inset that the display cutout takes from an attached window, 0 without one. */
    public static int getCutoutHeight(View decorView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        // Null until the view is attached to a window, so an unattached decor view gives 0.
        WindowInsets insets = decorView.getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}
