/*
 * Stores RTMP live options (a camera capture flag, a resolution string, a low-latency flag and a
 * server-saved flag) in the private SharedPreferences file "sp_rtmp_live", reading and writing
 * through the BasePrefs get/put helpers, which reach the file through getPreferences. One shared
 * instance is created lazily on first getInstance and reused afterwards.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

public class RtmpLiveSettings extends BasePrefs {

    private static RtmpLiveSettings instance;
    private Context context;

    public static RtmpLiveSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (RtmpLiveSettings.class) {
                if (instance == null) {
                    instance = new RtmpLiveSettings(context);
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context, so the long-lived singleton holds no activity; it falls back
     * to the passed context when getApplicationContext returns null.
     */
    private RtmpLiveSettings(Context context) {
        Context c = context.getApplicationContext();
        if (c == null) {
            c = context;
        }
        this.context = c;
    }

    @Override
    protected SharedPreferences getPreferences() {
        // Looked up on every read and write rather than cached, so the helpers always see the same
        // named file.
        return context.getSharedPreferences("sp_rtmp_live", Context.MODE_PRIVATE);
    }

    public boolean isCameraCaptureEnabled() {
        return getBoolean("k_ccl", false);
    }

    public void setCameraCaptureEnabled(boolean enable) {
        putBoolean("k_ccl", enable);
    }

    public String getLiveResolution() {
        // Returns "720p" only when the key has never been written; a stored value, even an empty
        // string, is returned as is.
        return getString("k_lr", defaultResolution());
    }

    public void setLiveResolution(String resolution) {
        putString("k_lr", resolution);
    }

    private String defaultResolution() {
        return "720p";
    }

    public boolean isLowLatencyEnabled() {
        // Defaults to true, so a fresh install reads as enabled until set otherwise.
        return getBoolean("k_lnla", true);
    }

    public void setLowLatencyEnabled(boolean enable) {
        putBoolean("k_lnla", enable);
    }

    /** Whether at least one RTMP server is saved; ServerManagerViewModel keeps it in step. */
    public boolean hasServerConfig() {
        return getBoolean("k_hsc", false);
    }

    public void setServerConfig(boolean saved) {
        putBoolean("k_hsc", saved);
    }

}
