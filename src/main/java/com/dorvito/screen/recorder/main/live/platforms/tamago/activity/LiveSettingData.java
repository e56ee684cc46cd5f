/*
 * Supplies the values shown on the live setting screen. The resolution list is built once and
 * cached, while the selected resolution, the account name and the stream link are read from
 * preference stores through the application context on each call.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.activity;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;

import java.util.List;

public class LiveSettingData {

    private List<String> resolutions;

    public List<String> getResolutions() {
        // The list is built on the first call and the same instance is returned afterwards.
        if (resolutions == null) {
            resolutions = ResolutionSettings.buildResolutions(true);
        }
        return resolutions;
    }

    public String getSelectedResolution() {
        return TamagoPrefs.getInstance(DuRecorderApplication.getAppContext()).getResolution();
    }

    public void selectResolution(int which) {
        // The index refers to the cached list, so getResolutions must have run first; until then
        // resolutions is null.
        String r = resolutions.get(which);
        TamagoPrefs.getInstance(DuRecorderApplication.getAppContext()).setResolution(r);
    }

    public String getUserInfo() {
        return AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getTgoAccountName();
    }

    public String getShareUrl() {
        return TamagoPrefs.getInstance(DuRecorderApplication.getAppContext()).getStreamUrl();
    }
}
