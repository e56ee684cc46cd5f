/*
 * Stores the GIF recorder's settings in the private SharedPreferences file "sp_gif" through one
 * process-wide instance. The getters return defaults when nothing is saved: disabled, a 100 ms
 * delay and quality 10. The setters store values as given, with no range check.
 */
package com.dorvito.screen.recorder.main.gif;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

/**
 * Settings of the GIF recorder: whether its floating window is on, the frame delay in ms
 * (100..1000) and the encoding quality (5..20, higher is finer).
 */
public class GifPreferences extends BasePrefs {
    private static final String KEY_ENABLED = "gif_enabled";
    private static final String KEY_DELAY = "gif_delay";
    private static final String KEY_QUALITY = "gif_quality";

    /**
     * Created on the first getInstance call; later calls reuse it whatever context they pass.
     */
    private static GifPreferences instance;
    private Context context;

    public static GifPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (GifPreferences.class) {
                if (instance == null) {
                    instance = new GifPreferences(context);
                }
            }
        }
        return instance;
    }

    private GifPreferences(Context context) {
        Context c = context.getApplicationContext();
        // Prefers the application context, falling back to the given one when that is null.
        this.context = c != null ? c : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences("sp_gif", Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        return getBoolean(KEY_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        putBoolean(KEY_ENABLED, enabled);
    }

    public int getDelay() {
        return getInt(KEY_DELAY, 100);
    }

    public void setDelay(int delay) {
        putInt(KEY_DELAY, delay);
    }

    public int getQuality() {
        return getInt(KEY_QUALITY, 10);
    }

    public void setQuality(int quality) {
        putInt(KEY_QUALITY, quality);
    }
}
