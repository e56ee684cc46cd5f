/*
 * Saves white-box switch states to the "whitebox" shared preferences through a lazily created
 * BasePrefs, and records each saved value in an in-memory map.
 */
package com.dorvito.screen.recorder.main.settings.whitebox;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

import java.util.HashMap;
import java.util.Map;

public class WhiteboxPreferences {
    private static BasePrefs store;
    private static Map<String, Boolean> cache = new HashMap<>();

    public static void saveSetting(Context context, String key, boolean value) {
        initStore(context);
        cache.put(key, value);
        store.putBoolean(key, value);
    }

    private static void initStore(Context context) {
        // Uses the application context, so the static store keeps no activity reference.
        final Context appContext = context.getApplicationContext();
        // Built once; later calls keep the first store, even when passed a different context.
        if (store == null) {
            store = new BasePrefs() {
                @Override
                protected SharedPreferences getPreferences() {
                    return appContext.getSharedPreferences("whitebox", Context.MODE_PRIVATE);
                }
            };
        }
    }

    public static boolean isEnabled(Context context, String key) {
        return false;
    }
}
