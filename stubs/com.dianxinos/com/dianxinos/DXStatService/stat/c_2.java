/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.DXStatService.stat;

import android.content.Context;

/**
 * Stand-in for the statistics SDK (not served by any registry): the "lc" request value.
 */
public class c_2 {

    public static String a(Context context) {
        return StatUtils.getLc(context);
    }
}
