/*
 * Stores an enabled flag and a saved x/y position in the private SharedPreferences file
 * "sp_camera", shared through one lazily created instance. Reads and writes go through BasePrefs
 * helpers against the file that getPreferences returns.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

public class CameraPreferences extends BasePrefs {

    private static CameraPreferences instance;
    private Context appContext;

    /**
     * Double-checked locking creates a single instance; the context from the first call is kept,
     * and contexts passed later are ignored.
     */
    public static CameraPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (CameraPreferences.class) {
                if (instance == null) {
                    instance = new CameraPreferences(context);
                }
            }
        }
        return instance;
    }

    private CameraPreferences(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Keeps the application context when there is one, and otherwise the given context.
        appContext = applicationContext != null ? applicationContext : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return appContext.getSharedPreferences("sp_camera", Context.MODE_PRIVATE);
    }


    public boolean isEnabled() {
        return getBoolean("enable", false);
    }

    public void setEnabled(boolean enabled) {
        putBoolean("enable", enabled);
    }

    public void setPositionX(int x) {
        putInt("position_x", x);
    }
    public void setPositionY(int y) {
        putInt("position_y", y);
    }

    public int getPositionX() {
        // -1 is returned for both coordinates until a position has been saved.
        return getInt("position_x", -1);
    }

    public int getPositionY() {
        return getInt("position_y", -1);
    }
}
