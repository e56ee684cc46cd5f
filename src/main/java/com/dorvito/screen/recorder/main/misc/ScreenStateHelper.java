/*
 * Reports whether the device is interactive.
 */
package com.dorvito.screen.recorder.main.misc;

import android.content.Context;
import android.os.PowerManager;

public class ScreenStateHelper {

    /** Whether the screen is on (the device is interactive). */
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager service is treated as screen on.
        return pm == null || pm.isInteractive();
    }
}
