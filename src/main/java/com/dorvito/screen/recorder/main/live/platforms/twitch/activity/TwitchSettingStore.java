/*
 * Wraps the preference reads and writes that the Twitch settings screen needs: a lazily built
 * resolution list, the chosen entry saved with TwitchPrefs.setLastRegion, the stored account name
 * and the stored stream title. Its only state is the cached list; all other values are read again
 * from application-context singletons on each call.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.activity;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;

import java.util.List;

public class TwitchSettingStore {
    /**
     * Built on the first getResolutions call and reused after that; selectResolution reads the
     * field directly, so getResolutions must have run first.
     */
    private List<String> resolutions;

    public List<String> getResolutions() {
        if (resolutions == null) {
            resolutions = ResolutionSettings.buildResolutions(true);
        }
        return resolutions;
    }

    /**
     * Returns TwitchPrefs' last region, which is the value selectResolution last saved.
     */
    public String getUserName() {
        return TwitchPrefs.getInstance(DuRecorderApplication.getAppContext()).getLastRegion();
    }

    public void selectResolution(int which) {
        // `which` must be a valid index into the list, otherwise get throws
        // IndexOutOfBoundsException.
        String item = resolutions.get(which);
        TwitchPrefs prefs = TwitchPrefs.getInstance(DuRecorderApplication.getAppContext());
        prefs.setLastRegion(item);
    }

    /**
     * Returns the account name stored in AppPreferences, which the activity writes after it learns
     * the user name.
     */
    public String getSavedShareLink() {
        return AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getTwitterAccountName();
    }

    /**
     * Returns the stream title saved by the user-info callback; the activity uses it as the share
     * url.
     */
    public String getShareUrl() {
        TwitchPrefs prefs = TwitchPrefs.getInstance(DuRecorderApplication.getAppContext());
        return prefs.getStreamTitle();
    }
}
