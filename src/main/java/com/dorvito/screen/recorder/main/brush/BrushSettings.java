/*
 * Keeps brush preferences in the private "sp_brush" SharedPreferences file behind one shared
 * instance built from the application context. Bubble position and the enabled flag are read from
 * preferences on every call. Stroke size and colour are cached in static fields after the first
 * read and updated on each write.
 */
package com.dorvito.screen.recorder.main.brush;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

public class BrushSettings extends BasePrefs {
    private static BrushSettings instance;
    /**
     * -1 marks a value not yet loaded. A stored -1 looks the same, so it is read from preferences
     * again on every call.
     */
    private static int cachedSize = -1;
    private static int cachedColor = -1;
    private Context appContext;

    /**
     * Double-checked locking builds the instance once; later calls ignore their context argument.
     */
    public static BrushSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (BrushSettings.class) {
                if (instance == null) {
                    instance = new BrushSettings(context);
                }
            }
        }
        return instance;
    }

    private BrushSettings(Context context) {
        super();
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        appContext = app != null ? app : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return appContext.getSharedPreferences("sp_brush", Context.MODE_PRIVATE);
    }


    public int getPositionX(int defaultValue) {
        return getInt("positionX", defaultValue);
    }

    public void setPositionX(int positionX) {
        putInt("positionX", positionX);
    }

    public int getPositionY(int defaultValue) {
        return getInt("positionY", defaultValue);
    }

    public void setPositionY(int positionY) {
        putInt("positionY", positionY);
    }

    public int getSize() {
        if (cachedSize == -1) {
            // The default width is 12 dp converted to pixels.
            cachedSize = getInt("size", ColorfulSeekBar.dpToPx(12.0F));
        }
        return cachedSize;
    }

    public void setSize(int size) {
        cachedSize = size;
        putInt("size", size);
    }

    public int getColor() {
        if (cachedColor == -1) {
            cachedColor = getInt("color", 0xffff7e14);
        }
        return cachedColor;
    }

    public void setColor(int color) {
        cachedColor = color;
        putInt("color", color);
    }

    public boolean isEnabled() {
        return getBoolean("enable", false);
    }

    public void setEnabled(boolean enabled) {
        putBoolean("enable", enabled);
    }
}
