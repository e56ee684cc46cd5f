/*
 * Single store for watermark settings in the private "sp_water_mark" preferences: two boolean
 * switches and two lists of watermark items saved as JSON text through WatermarkJson. While its
 * switch is off, each list getter returns an empty list without reading stored data. The setters
 * save in either case.
 */
package com.dorvito.screen.recorder.main.recorder.watermark;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

import java.util.ArrayList;
import java.util.List;

import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;

public class WatermarkPrefs extends BasePrefs {

    private static WatermarkPrefs instance;
    private Context context;

    /**
     * Creates the single instance lazily under a class lock; any context passed on later calls is
     * ignored.
     */
    public static WatermarkPrefs getInstance(Context context) {
        if (null == instance) {
            synchronized (WatermarkPrefs.class) {
                if (null == instance) {
                    instance = new WatermarkPrefs(context);
                }
            }
        }
        return instance;

    }

    private WatermarkPrefs(Context context) {
        // Keeps the application context when there is one, so the long-lived instance does not
        // hold on to the caller's context.
        Context ctx = context.getApplicationContext();
        this.context = ctx != null ? ctx : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences("sp_water_mark", Context.MODE_PRIVATE);
    }

    public void setRemoveWatermarkEnabled(boolean enabled) {
        putBoolean("k_rwme", enabled);
    }

    public boolean isRemoveWatermarkEnabled() {
        return getBoolean("k_rwme", false);
    }

    public void setLeftWatermarkEnabled(boolean enabled) {
        putBoolean("k_lwme", enabled);
    }

    public boolean isLeftWatermarkEnabled() {
        return getBoolean("k_lwme", false);
    }

    public List<WatermarkItem> getRightWatermarks() {
        // The right-hand list is read only while the remove switch is on; the "[]" default makes a
        // first read parse to an empty list.
        return isRemoveWatermarkEnabled() ? WatermarkJson.parse(getString("k_rwd", "[]")) : new ArrayList<WatermarkItem>();
    }

    public void setRightWatermarks(List<WatermarkItem> items) {
        putString("k_rwd", WatermarkJson.serialize(items));
    }

    public List<WatermarkItem> getLeftWatermarks() {
        return isLeftWatermarkEnabled() ? WatermarkJson.parse(getString("k_lwd", "[]")) : new ArrayList<WatermarkItem>();
    }

    public void setLeftWatermarks(List<WatermarkItem> items) {
        putString("k_lwd", WatermarkJson.serialize(items));
    }
}
