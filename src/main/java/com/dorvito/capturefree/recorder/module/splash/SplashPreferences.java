/*
 * Lazily created singleton over the "sp_splash" SharedPreferences file, holding splash-ad limits,
 * today's display count, the last display time and a ready flag for each file. SplashAdManager
 * writes the limits from parsed config and reads them back with defaults that match the parser's
 * defaults (2 showings, 1 hour, 3 seconds). SplashAdActivity reads only the image display time.
 */
package com.dorvito.capturefree.recorder.module.splash;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

public class SplashPreferences extends BasePrefs {

    private static SplashPreferences instance;
    private Context context;

    /**
     * Double-checked creation: the first caller's context builds the instance, and contexts passed
     * on later calls are ignored.
     */
    public static SplashPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (SplashPreferences.class) {
                if (instance == null) {
                    instance = new SplashPreferences(context);
                }
            }
        }
        return instance;
    }

    private SplashPreferences(Context context) {
        Context appContext = context.getApplicationContext();
        // Holds the application context where one is available; otherwise it keeps the context it
        // was given.
        this.context = appContext != null ? appContext : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences("sp_splash", Context.MODE_PRIVATE);
    }

    public int getMaxDisplayTimes() {
        return getInt("k_mdt", 2);
    }

    public void setMaxDisplayTimes(int maxDisplayTimes) {
        putInt("k_mdt", maxDisplayTimes);
    }

    public int getDisplayTimes() {
        return getInt("k_dt", 0);
    }

    public void setDisplayTimes(int displayTimes) {
        putInt("k_dt", displayTimes);
    }

    public int getMinDisplayInterval() {
        return getInt("k_mdi", 1);
    }

    public void setMinDisplayInterval(int minDisplayInterval) {
        putInt("k_mdi", minDisplayInterval);
    }

    public long getLastDisplayTime() {
        return getLong("k_ldt", 0L);
    }

    public void setLastDisplayTime(long lastDisplayTime) {
        putLong("k_ldt", lastDisplayTime);
    }

    public int getImageDisplayTime() {
        return getInt("k_idt", 3);
    }

    public void setImageDisplayTime(int imageDisplayTime) {
        putInt("k_idt", imageDisplayTime);
    }

    /**
     * Defaults to true, so a file with no recorded flag counts as ready. The key is the file name
     * followed by the suffix, for example "promo.image" plus "k_fiy".
     */
    public boolean isFileReady(String fileName) {
        return getBoolean(fileName + "k_fiy", true);
    }

    public void setFileReady(String fileName, boolean isReady) {
        putBoolean(fileName + "k_fiy", isReady);
    }
}
