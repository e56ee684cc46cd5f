/*
 * Stores the multi-platform live streaming options in a private SharedPreferences file named
 * "sp_multi_live". Callers get one shared instance through getInstance. The store is handed to
 * BasePrefs through getPreferences, and each setting is a getter/setter pair over the inherited
 * helpers. Each getter carries its own default: the live room falls back to
 * ResolutionSettings.getDefaultResolution(), the per-platform checked flags and two notify flags
 * default to false, and the apply-to-all, go-live notification and floating-panel flags default to
 * true. Because all pairs share one file, the key strings must stay distinct and unchanged, or
 * saved values stop being found.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;

/**
 * Preferences for multi-platform live streaming.
 */
public class MultiCastSettings extends BasePrefs {
    /**
     * Created by the first getInstance call and then reused for the life of the process.
     */
    private static MultiCastSettings instance;

    private static final String K_LIVE_ROOM = "k_lr";

    private static final String K_LIVE_NOTIFY_SCREEN = "k_lnsc";
    private static final String K_LIVE_NOTIFY_IS_ALL = "k_lnla";
    private static final String K_LIVE_NOTIFY_LIVE_START = "k_lnsli";
    private static final String K_YOUTUBE_CHECKED = "k_iytbchecked";
    private static final String K_FACEBOOK_CHECKED = "k_ifbchecked";
    private static final String K_TWITCH_CHECKED = "k_itwitchchecked";

    private static final String K_YOUTUBE_APPLY_TO_ALL = "k_isytbapplytoall";
    private static final String K_FACEBOOK_APPLY_TO_ALL = "k_isfbapplytoall";
    private static final String K_TWITCH_APPLY_TO_ALL = "k_istwitchapplytoall";

    private static final String SP_NOTIFY_GO_LIVE = "k_nsge";

    private static final String SP_NOTIFY_OWNER_GO_LIVE = "k_nsomge";

    private static final String SP_SHOW_FLOATING_PANEL_MODE = "k_sfpm";

    /**
     * Only the first caller's context matters; later calls return the existing instance and ignore
     * their argument. The check is repeated inside the class lock so that two threads racing on
     * the first call do not each build an instance.
     */
    public static MultiCastSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (MultiCastSettings.class) {
                if (instance == null) {
                    instance = new MultiCastSettings(context);
                }
            }
        }
        return instance;
    }

    /**
     * Holds the application context when one is available, so the long-lived singleton does not
     * keep an Activity alive.
     */
    private Context context;

    private MultiCastSettings(Context context) {
        // getApplicationContext can return null in some contexts, so the passed context is used as
        // the fallback.
        Context appContext = context.getApplicationContext();
        this.context = null != appContext ? appContext : context;
    }

    /**
     * Supplies BasePrefs with the store it reads and writes; Android caches the instance for a
     * given file name, so calling this on every access reuses the same file.
     */
    @Override
    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences("sp_multi_live", Context.MODE_PRIVATE);
    }

    /**
     * Stored under K_LIVE_ROOM, but with nothing saved it returns
     * ResolutionSettings.getDefaultResolution().
     */
    public String getLiveRoom() {
        return getString(K_LIVE_ROOM, ResolutionSettings.getDefaultResolution());
    }

    public void setLiveNotifyScreen(boolean isNotify) {
        putBoolean(K_LIVE_NOTIFY_SCREEN, isNotify);
    }

    public boolean isLiveNotifyScreen() {
        return getBoolean(K_LIVE_NOTIFY_SCREEN, false);
    }

    public void setLiveRoom(String liveRoom) {
        putString(K_LIVE_ROOM, liveRoom);
    }

    public void setNotifyLiveStart(boolean isNotify) {
        putBoolean(K_LIVE_NOTIFY_LIVE_START, isNotify);
    }

    public boolean isNotifyLiveStart() {
        return getBoolean(K_LIVE_NOTIFY_LIVE_START, false);
    }

    /**
     * Defaults to true, unlike the other notify flags above, which default to false.
     */
    public boolean isLiveNotifyAll() {
        return getBoolean(K_LIVE_NOTIFY_IS_ALL, true);
    }

    public void setLiveNotifyAll(boolean isNotify) {
        putBoolean(K_LIVE_NOTIFY_IS_ALL, isNotify);
    }

    public boolean isYoutubeChecked() {
        return getBoolean(K_YOUTUBE_CHECKED, false);
    }

    public void setYoutubeChecked(boolean isYoutubeChecked) {
        putBoolean(K_YOUTUBE_CHECKED, isYoutubeChecked);
    }

    public boolean isFacebookChecked() {
        return getBoolean(K_FACEBOOK_CHECKED, false);
    }

    public void setFacebookChecked(boolean isFacebookChecked) {
        putBoolean(K_FACEBOOK_CHECKED, isFacebookChecked);
    }

    public boolean isTwitchChecked() {
        return getBoolean(K_TWITCH_CHECKED, false);
    }

    public void setTwitchChecked(boolean isTwitchChecked) {
        putBoolean(K_TWITCH_CHECKED, isTwitchChecked);
    }

    /**
     * The three apply-to-all flags default to true, so the option starts checked on each
     * platform's editor screen until the user clears it.
     */
    public boolean isYoutubeApplyToAll() {
        return getBoolean(K_YOUTUBE_APPLY_TO_ALL, true);
    }

    public void setYoutubeApplyToAll(boolean isApplyToAll) {
        putBoolean(K_YOUTUBE_APPLY_TO_ALL, isApplyToAll);
    }

    public boolean isFacebookApplyToAll() {
        return getBoolean(K_FACEBOOK_APPLY_TO_ALL, true);
    }

    public void setFacebookApplyToAll(boolean isApplyToAll) {
        putBoolean(K_FACEBOOK_APPLY_TO_ALL, isApplyToAll);
    }

    public boolean isTwitchApplyToAll() {
        return getBoolean(K_TWITCH_APPLY_TO_ALL, true);
    }

    public void setTwitchApplyToAll(boolean isApplyToAll) {
        putBoolean(K_TWITCH_APPLY_TO_ALL, isApplyToAll);
    }

    public boolean isNotifyGoLive(){
        return getBoolean(SP_NOTIFY_GO_LIVE, true);
    }

    public void setNotifyGoLive(boolean checked) {
        putBoolean(SP_NOTIFY_GO_LIVE, checked);
    }

    public boolean isNotifyOwnerGoLive(){
        return getBoolean(SP_NOTIFY_OWNER_GO_LIVE, true);
    }

    public void setNotifyOwnerGoLive(boolean checked) {
        putBoolean(SP_NOTIFY_OWNER_GO_LIVE, checked);
    }

    public boolean isShowFloatingPanelMode() {
        return getBoolean(SP_SHOW_FLOATING_PANEL_MODE, true);
    }

    public void setShowFloatingPanelMode(boolean isShow) {
        putBoolean(SP_SHOW_FLOATING_PANEL_MODE, isShow);
    }
}
