/*
 * Always returns null whatever the context, so callers have to handle a missing advertising id.
 */
package com.dorvito.screen.recorder.utils;

import android.content.Context;

/**
 * The Google advertising id comes from Google Play services, which this build doesn't include:
 * there is none to read, so reports go out without it.
 */
public class AdvertisingIdUtils {

    public static String getGaid(Context context) {
        return null;
    }
}
