/*
 * Reads integer and long values from a MediaFormat, falling back to a default rather than
 * throwing.
 */
package com.dorvito.screen.recorder.media.util;

import android.media.MediaFormat;

/**
 * Reads MediaFormat values with a default for missing keys or a null format.
 */
public class MediaFormatUtils {

    public static int getInteger(MediaFormat format, String key, int defaultValue) {
        if (format == null || !format.containsKey(key)) {
            return defaultValue;
        }
        try {
            return format.getInteger(key);
        } catch (ClassCastException | NullPointerException e) {
            return defaultValue;
        }
    }

    public static long getLong(MediaFormat format, String key, long defaultValue) {
        if (format == null || !format.containsKey(key)) {
            return defaultValue;
        }
        try {
            return format.getLong(key);
        } catch (ClassCastException | NullPointerException e) {
            return defaultValue;
        }
    }
}
