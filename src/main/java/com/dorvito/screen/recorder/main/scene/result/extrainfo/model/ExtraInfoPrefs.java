/*
 * Stores the extra-info state in the private preference file sp_record_result_extra_info. It holds
 * per-entry show counts keyed by the bare entry name, per-entry block flags, and the enable flag
 * read by ExtraInfoDispatcher. One lazily created instance holds the application context, so the
 * Context passed to later getInstance calls is ignored.
 */
package com.dorvito.screen.recorder.main.scene.result.extrainfo.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

public class ExtraInfoPrefs extends BasePrefs {
    private static ExtraInfoPrefs instance;
    private Context appContext;

    /**
     * Double-checked locking on the class; only the context from the first call is used.
     */
    public static ExtraInfoPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (ExtraInfoPrefs.class) {
                if (instance == null) {
                    instance = new ExtraInfoPrefs(context);
                }
            }
        }
        return instance;
    }

    private ExtraInfoPrefs(Context context) {
        // Keeps the application context so the singleton does not hold an activity, and falls back
        // to the given context when there is none.
        appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
    }

    @Override
    protected SharedPreferences getPreferences() {
        return appContext.getSharedPreferences("sp_record_result_extra_info", Context.MODE_PRIVATE);
    }

    public void putInt(String key, int value) {
        super.putInt(key, value);
    }

    public int getInt(String key) {
        // A missing count reads as 0.
        return getInt(key, 0);
    }

    public void setRarFlag(boolean set) {
        putBoolean("k_rar", set);
    }

    public void setRayeEnabled(boolean enabled) {
        putBoolean("k_raye", enabled);
    }

    public boolean isRayeEnabled() {
        // Defaults to true, so the feature stays on until it is set to false.
        return getBoolean("k_raye", true);
    }

    public void setBlocked(String id, boolean blocked) {
        // The key is k_icbu followed by the entry name, which keeps block flags apart from the
        // count keys that use the bare name.
        putBoolean("k_icbu" + id, blocked);
    }

    public boolean isBlocked(String id) {
        return getBoolean("k_icbu" + id, false);
    }
}
