/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.library.notify.util;

import android.content.Context;

/**
 * Stand-in for the notify SDK's install helper (not served by any registry).
 */
public class InstallerUtils {

    /** The package that installed packageName (e.g. "com.android.vending"), or null. */
    public static String getInstallerPackage(Context context, String packageName) {
        try {
            return context.getPackageManager().getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
