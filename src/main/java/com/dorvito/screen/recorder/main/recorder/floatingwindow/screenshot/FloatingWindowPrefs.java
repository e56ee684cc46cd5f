/*
 * Stores the floating window's enabled flag and its last X and Y positions in the private
 * preferences file sp_sshot. getPreferences supplies that file to the inherited BasePrefs get and
 * put helpers. One shared instance is created on first use.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

public class FloatingWindowPrefs extends BasePrefs {
    private final String enabledKey = "enable";
    private final String positionXKey = "position_x";
    private final String positionYKey = "position_y";

    private Context context;
    private static FloatingWindowPrefs instance;

    /**
     * A lazy singleton with double-checked locking; only the context passed on the first call is
     * ever used.
     */
    public static FloatingWindowPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatingWindowPrefs.class) {
                if (instance == null) {
                    instance = new FloatingWindowPrefs(context);
                }
            }
        }
        return instance;
    }

    private FloatingWindowPrefs(Context context) {
        // Prefers the application context so the singleton does not keep an Activity, and falls
        // back to the given context if that is null.
        Context c = context.getApplicationContext();
        this.context = c != null ? c : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences("sp_sshot", Context.MODE_PRIVATE);
    }

    /**
     * Returns false until a value has been stored.
     */
    public boolean isEnabled() {
        return getBoolean(enabledKey, false);
    }

    public void setEnabled(boolean enabled) {
        putBoolean(enabledKey, enabled);
    }

    public void setPositionX(int position) {
        putInt(positionXKey, position);
    }

    public void setPositionY(int position) {
        putInt(positionYKey, position);
    }

    public int getPositionX() {
        // Returns -1 until an X position has been stored; getPositionY behaves the same way.
        return getInt(positionXKey, -1);
    }

    public int getPositionY() {
        return getInt(positionYKey, -1);
    }
}
