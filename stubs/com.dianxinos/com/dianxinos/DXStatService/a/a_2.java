/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.DXStatService.a;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Stand-in for the statistics SDK's device info (not served by any registry).
 */
public class a_2 {

    /** The network type: "wifi", "mobile", another type's name, or "none". */
    public static String s(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected() || info.getTypeName() == null) {
            return "none";
        }
        return info.getTypeName().toLowerCase(java.util.Locale.US);
    }

    /** The device model. */
    public static String k(Context context) {
        return Build.MODEL;
    }

    /** The Android API level. */
    public static String l(Context context) {
        return String.valueOf(Build.VERSION.SDK_INT);
    }
}
