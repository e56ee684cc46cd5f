/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.DXStatService.stat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the statistics SDK's token store (not served by any registry): one random token
 * per install, kept in the app's preferences, sent with requests as "tk".
 */
public class TokenManager {

    public static void setEnabled(boolean isEnabled) {
    }

    public static synchronized String getToken(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("stat_token", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
