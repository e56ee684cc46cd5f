/*
 * Builds a one-line description of the device from the platform's Build constants.
 */
package com.dorvito.screen.recorder.utils;

import android.os.Build;

public class DeviceUtils {

    /** Maker, model and Android version, e.g. "Google Pixel 3, Android 10 (29)". */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }
}
