/*
 * Thin wrappers over Settings.System that read a value with a default and write through the
 * content resolver. canWrite treats every version below M as allowed, because the per-app grant
 * check exists only from M on. The put methods catch SecurityException and
 * IllegalArgumentException, log the setting's name with the message and give false; otherwise they
 * return what Settings.System reports.
 */
package com.dorvito.screen.recorder.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Reads and writes of Settings.System. Writing needs the WRITE_SETTINGS grant; a refused write
 * returns false.
 */
public class SystemSettings {

    public static boolean canWrite(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    public static int getInt(Context context, String name, int def) {
        // Gives def when the setting is missing or doesn't parse as an int.
        return Settings.System.getInt(context.getContentResolver(), name, def);
    }

    public static long getLong(Context context, String name, long def) {
        return Settings.System.getLong(context.getContentResolver(), name, def);
    }

    public static boolean putInt(Context context, String name, int value) {
        try {
            return Settings.System.putInt(context.getContentResolver(), name, value);
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.warn("SystemSettings", "can't write " + name + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean putLong(Context context, String name, long value) {
        try {
            return Settings.System.putLong(context.getContentResolver(), name, value);
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.warn("SystemSettings", "can't write " + name + ": " + e.getMessage());
            return false;
        }
    }
}
