/*
 * Stores state for the home-page dialog in the private "sp_activity" preferences file: the last
 * time it was shown, and a show count for each channel id. One shared instance is created lazily
 * on first use.
 */
package com.dorvito.screen.recorder.main.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

/**
 * 配置项
 */
public class ActivityPrefs extends BasePrefs {
    private static ActivityPrefs instance;
    private Context appContext;

    public static ActivityPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (ActivityPrefs.class) {
                if (instance == null) {
                    instance = new ActivityPrefs(context);
                }
            }
        }
        return instance;
    }

    private ActivityPrefs(Context context) {
        Context c = context.getApplicationContext();
        // Keeps the application context when there is one, so the singleton does not hold an
        // Activity; otherwise it falls back to the given context.
        appContext = c != null ? c : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return appContext.getSharedPreferences("sp_activity", Context.MODE_PRIVATE);
    }

    /**
     * HomePageActivity 上次展示时间
     */
    public long getLastShowTime() {
        return getLong("k_hpaLst", 0L);
    }

    public void setLastShowTime(long time) {
        putLong("k_hpaLst", time);
    }

    public int getShowCount(String channelId) {
        // The key is the fixed prefix plus the channel id, so each channel has its own counter; a
        // null id is joined as the text "null".
        return getInt("k_hapstbu"+channelId, 0);
    }

    public void setShowCount(String channelId, int count) {
        putInt("k_hapstbu"+channelId, count);
    }
}
