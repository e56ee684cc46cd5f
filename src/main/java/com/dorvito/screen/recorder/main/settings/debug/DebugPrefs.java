/*
 * Keeps one lazily created, process-wide preferences object that reads and writes the debug string
 * under "k_no" in the private "sp_debug" file, using the putString/getString helpers of BasePrefs
 * on the file that getPreferences returns.
 */
package com.dorvito.screen.recorder.main.settings.debug;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

public class DebugPrefs extends BasePrefs {
    private static DebugPrefs instance;

    private Context context;

    /**
     * Only the context from the first call is used to build the instance; contexts passed on later
     * calls are ignored.
     */
    public static DebugPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (DebugPrefs.class) {
                if (instance == null) {
                    instance = new DebugPrefs(context);
                }
            }
        }
        return instance;
    }

    private DebugPrefs(Context context) {
        // The application context is preferred so the singleton holds the long-lived context; the
        // passed context is kept only when getApplicationContext returns null.
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences("sp_debug", Context.MODE_PRIVATE);
    }

    public void setNo(String value) {
        putString("k_no", value);
    }

    public String getNo() {
        // Returns null when no value has been stored yet.
        return getString("k_no", null);
    }

}
