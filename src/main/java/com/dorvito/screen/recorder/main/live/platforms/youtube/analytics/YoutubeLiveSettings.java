/*
 * Static helpers that keep a live-enabled flag and a live volume in two preference stores, both
 * reached through the application context. The flag is stored as the region-guide setting of
 * YouTubeLiveSettings, and the volume as the tgv value of LiveToolsPrefs. Writes to the flag
 * depend on the stored volume.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.analytics;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

public class YoutubeLiveSettings {
    public static boolean isLiveEnabled() {
        return YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isShowRegionGuide();
    }

    public static void setLiveEnabled(boolean enabled) {
        // Turning on is skipped while the stored volume is above zero, but turning off is always
        // written. Example: with a volume of 0.5, setLiveEnabled(true) returns without writing,
        // while setLiveEnabled(false) stores false.
        if (enabled && getLiveVolume() > 0) {
            return;
        }
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setShowRegionGuide(enabled);
    }


    public static void setLiveVolume(float volume) {
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setTgv(volume);
    }

    public static float getLiveVolume() {
        return LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getTgv();
    }
}
