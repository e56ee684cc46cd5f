package com.sdk.core.base;

/**
 * Stand-in for an outside SDK's settings (not served by any registry).
 */
public class SdkSettings {
    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }
}
