/*
 * Stores advertisement settings in the private preference file "sp_advertisement" through one
 * shared instance, reading and writing through the BasePrefs helpers. It holds a path string that
 * defaults to empty and two booleans that default to false. Through this class the first flag can
 * only ever be set to true.
 */
package com.dorvito.screen.recorder.main.advertisement.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

public class AdPrefs extends BasePrefs {
    private Context appContext;
    private static AdPrefs instance = null;
    /**
     * Builds the instance on the first call. Later calls return that instance and ignore their
     * context argument.
     */
    public static AdPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (AdPrefs.class) {
                if (instance == null) {
                    instance = new AdPrefs(context);
                }
            }
        }
        return instance;
    }

    private AdPrefs(Context context) {
        // The application context is kept so that the long-lived instance does not hold on to an
        // Activity. If getApplicationContext returns null, the given context is used instead.
        Context appcontext = context.getApplicationContext();
        this.appContext = appcontext != null ? appcontext : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return this.appContext.getSharedPreferences("sp_advertisement", Context.MODE_PRIVATE);
    }

    public String getAdPath(){
        return getString("k_lv_vd_dvrtsmnt_pth", "");
    }

    public void setAdPath(String path){
        putString("k_lv_vd_dvrtsmnt_pth", path);
    }

    public boolean isAdFlagSet(){
        return getBoolean("k_ytb_adgs", false);
    }

    public void setAdFlagSet(){
        putBoolean("k_ytb_adgs", true);
    }

    public boolean isMediaReady() { return getBoolean("k_ytb_lv_d_btmp_rdy", false); }

    public void setMediaReady(boolean flag) { putBoolean("k_ytb_lv_d_btmp_rdy", flag); }
}
