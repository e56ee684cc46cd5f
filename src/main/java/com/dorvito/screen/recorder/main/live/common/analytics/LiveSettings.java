/*
 * Singleton over the "sp_com_live" preferences. It stores a saved x/y position and a UDP flag
 * whose default depends on whether a pause file exists.
 */
package com.dorvito.screen.recorder.main.live.common.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.prefs.BasePrefs;

import java.io.File;

public class LiveSettings extends BasePrefs {
    private static LiveSettings mInstance;
    private Context appContext;

    /**
     * Only the first caller's context is used, switched to its application context when one
     * exists; contexts passed later are ignored.
     */
    public static LiveSettings getInstance(Context context) {
        if (mInstance == null) {
            synchronized (LiveSettings.class) {
                if (mInstance == null) {
                    mInstance = new LiveSettings(context);
                }
            }
        }
        return mInstance;
    }

    private LiveSettings(Context context) {
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext == null ? context : applicationContext;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return appContext.getSharedPreferences("sp_com_live", Context.MODE_PRIVATE);
    }

    public void setPositionX(int x) {
        putInt("k_position_x", x);
    }

    public void setPositionY(int y) {
        putInt("k_position_y", y);
    }

    /**
     * -1 means no position has been saved.
     */
    public int getPositionX() {
        return getInt("k_position_x", -1);
    }

    public int getPositionY() {
        return getInt("k_position_y", -1);
    }

    private static final String K_UDP = "k_udp";

    /**
     * A stored value always wins. When none is stored, the default is true only if the pause file
     * is absent; for example, no stored value and an existing file gives false.
     */
    public boolean isUdp() {
        return getBoolean(K_UDP, !hasUdpFile());
    }

    public void setUdp(boolean isUdp) {
        putBoolean(K_UDP, isUdp);
    }

    /**
     * A null path counts as having no file.
     */
    private static boolean hasUdpFile() {
        String path = RecordingPaths.RecordMasterPaths.getLiveVideoPauseFile();
        if (path == null) {
            return false;
        }
        return new File(path).exists();
    }
}
