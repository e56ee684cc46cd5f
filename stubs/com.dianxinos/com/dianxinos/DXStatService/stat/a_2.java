/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.DXStatService.stat;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the statistics SDK (not served by any registry): the common query of the app's
 * server requests, "tk=<token>&lc=<language>".
 */
public class a_2 {

    public static String a(Context context) {
        return "tk=" + Uri.encode(TokenManager.getToken(context)) + "&lc=" + Uri.encode(StatUtils.getLc(context));
    }
}
