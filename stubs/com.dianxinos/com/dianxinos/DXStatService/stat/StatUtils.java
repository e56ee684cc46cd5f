/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.DXStatService.stat;

import android.content.Context;

import java.util.Locale;

/**
 * Stand-in for the statistics SDK's helpers (not served by any registry).
 */
public class StatUtils {

    /** The "lc" value: the device's language and country, e.g. "en_US". */
    public static String getLc(Context context) {
        return Locale.getDefault().toString();
    }
}
