/*
 * Holds the option lists for the Facebook live settings screen and reads or writes the saved
 * values behind them. Each list is built on first use and reused after that, and the saved values
 * live in FbLivePrefs and AppPreferences, reached through the application context.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.activity;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class LiveShareSettings {

    private List<String> privacyOptions;
    private List<String> targets;

    /**
     * Builds the four fixed privacy values once and returns that same list on every later call.
     */
    public List<String> getPrivacyOptions() {
        if (privacyOptions == null) {
            privacyOptions = new ArrayList<>();
            privacyOptions.add("EVERYONE");
            privacyOptions.add("ALL_FRIENDS");
            privacyOptions.add("FRIENDS_OF_FRIENDS");
            privacyOptions.add("SELF");
        }
        return privacyOptions;
    }

    /**
     * Built once from ResolutionSettings.buildResolutions(false) and reused after that.
     */
    public List<String> getTargets() {
        if (this.targets == null) {
            targets = ResolutionSettings.buildResolutions(false);
        }
        return this.targets;
    }

    public String getSavedAccountName() {
        return FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).getLiveRoom();
    }

    /**
     * Saves the target at the given position as the live room. getTargets must have run first,
     * because targets is read directly and is null before that.
     */
    public void setPrivacy(int position) {
        String target = targets.get(position);
        FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).setLiveRoom(target);
    }

    /**
     * Returns the Facebook account name saved in AppPreferences.
     */
    public String getSavedStreamUrl() {
        return AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getFacebookAccountName();
    }

    /**
     * Returns the link that requestLiveStream stores through setLiveTitle.
     */
    public String getSavedShareLink() {
        return FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).getLiveTitle();
    }
}
