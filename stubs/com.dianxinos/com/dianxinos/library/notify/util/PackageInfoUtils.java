/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.library.notify.util;

import android.content.Context;

/**
 * Stand-in for the notify SDK's package helper (not served by any registry).
 */
public class PackageInfoUtils {

    public static String getInstallerPackageName(Context context, String packageName) {
        return InstallerUtils.getInstallerPackage(context, packageName);
    }
}
