/*
 * Holds the data the RTMP settings page needs: a lazily built resolution list, the saved
 * resolution read from and written to RtmpLiveSettings, and a copy of the selected server.
 * selectOption indexes the cached list, so getOptions has to be called before it.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.ui;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfoCopier;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;

import java.util.List;

public class RtmpSettingsStore {
    private List<String> optionCache;
    private RtmpServerInfoCopier serverModel = new RtmpServerInfoCopier();

    public List<String> getOptions() {
        if (optionCache == null) {
            optionCache = ResolutionSettings.buildResolutions(true);
        }
        return optionCache;
    }

    public String getSavedPath() {
        return RtmpLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveResolution();
    }

    /**
     * idx is a position in the cached list; the chosen string is saved as the live resolution.
     */
    public void selectOption(int idx) {
        String item = optionCache.get(idx);
        RtmpLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveResolution(item);
    }

    /**
     * Returns the server copy's URL, or an empty string when there is no model.
     */
    public String getStreamCipher() {
        if (serverModel != null) {
            return serverModel.getUrl();
        }
        return "";
    }

    public void setServer(RtmpServerInfo server) {
        serverModel.copyFrom(server);
    }
}
