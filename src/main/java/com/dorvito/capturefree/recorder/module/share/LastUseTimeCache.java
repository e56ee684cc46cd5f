/*
 * Stores, in the private preferences file "sp_share", the time each share activity was last used
 * for each share type, through one process-wide instance.
 */
package com.dorvito.capturefree.recorder.module.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

public class LastUseTimeCache extends BasePrefs {
    private static LastUseTimeCache instance;

    public static LastUseTimeCache getInstance(final Context context) {
        // Double-checked locking creates the single instance on the first call; contexts passed on
        // later calls are ignored.
        if (instance == null) {
            synchronized (LastUseTimeCache.class) {
                if (instance == null) {
                    instance = new LastUseTimeCache(context);
                }
            }
        }
        return instance;
    }

    private Context appContext;
    private LastUseTimeCache(Context context) {
        // Prefers the application context, falling back to the passed context when that is null.
        appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
    }

    @Override
    protected SharedPreferences getPreferences() {
        return appContext.getSharedPreferences("sp_share", Context.MODE_PRIVATE);
    }

    public void setLastUseTime(String activityName, int shareType, long time) {
        // The key joins prefix, activity name and type with no separator, e.g. activity "a.B" and
        // type 1 give "lastUseTimea.B1"; keys never written read back as 0.
        putLong("lastUseTime" + activityName + shareType, time);
    }

    public long getLastUseTime(String activityName, int shareType) {
        final long defValue = 0;
        return getLong("lastUseTime" + activityName + shareType, defValue);
    }
}
