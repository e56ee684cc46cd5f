/*
 * Stores Facebook live settings in the SharedPreferences file "sp_fb_live" through the typed get
 * and put helpers of BasePrefs, which obtain the file from getPreferences. One instance is created
 * lazily and shared. Each getter supplies its own default for a key that was never written. The
 * title, target and group setters write null in place of an empty string.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorvito.screen.recorder.prefs.BasePrefs;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;

public class FbLivePrefs extends BasePrefs {
    private static final String SP_NAME = "sp_fb_live";
    // KEYS
    private static final String K_LIVE_ROOM = "k_lr";
    private static final String K_PRIVACY = "k_ps";
    private static final String K_FB_DATA_SOURCE = "k_fbds";
    private static final String K_LIVE_SCREEN_NOTIFY = "k_lnsc";
    private static final String K_LIVE_SLIDE_IN_NOTIFY = "k_lnsli";
    private static final String K_LIVE_NOTIFY_ALLOWED = "k_lnla";
    private static final String K_LIVE_TITLE = "k_lsl";
    private static final String K_LIVE_TARGET = "k_ltgt";
    private static final String K_LIVE_GROUP = "k_lgt";
    private static final String K_LIVE_RECORDER_UID = "k_lrecuid";
    private static final String K_LIVE_CHECK_INTERVAL = "k_lci";
    private static final String K_CAPTURE_FACEBOOK_PAGE = "k_lcfp";
    private static FbLivePrefs instance;
    /**
     * The long-lived shared instance prefers the application context over the one passed in, which
     * may be an Activity. It falls back to the given context only when getApplicationContext
     * returns null.
     */
    private Context appContext;

    private FbLivePrefs(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The first caller's context builds the instance; later calls ignore their argument and return
     * the same object.
     */
    public static FbLivePrefs getInstance(Context context) {
        if(instance == null) {
            synchronized (FbLivePrefs.class) {
                if (instance == null) {
                    instance = new FbLivePrefs(context);
                }
            }
        }
        return instance;
    }

    /**
     * The file is looked up on each call, by name and in private mode, rather than being cached in
     * a field.
     */
    @Override
    protected SharedPreferences getPreferences() {
        return appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Falls back to ResolutionSettings.getDefaultResolution() when nothing has been saved under
     * this key.
     */
    public String getLiveRoom() {
        return getString(K_LIVE_ROOM, ResolutionSettings.getDefaultResolution());
    }

    /**
     * Defaults to true, unlike the screen and slide-in flags, which default to false.
     */
    public boolean isLiveNotifyAllowed() {
        return getBoolean(K_LIVE_NOTIFY_ALLOWED, true);
    }

    public void setScreenNotify(boolean enable) {
        putBoolean(K_LIVE_SCREEN_NOTIFY, enable);
    }

    public boolean isScreenNotify() {
        return getBoolean(K_LIVE_SCREEN_NOTIFY, false);
    }

    public void setLiveRoom(String roomName) {
        putString(K_LIVE_ROOM, roomName);
    }

    public void setPrivacy(String ps) {
        putString(K_PRIVACY, ps);
    }

    public String getPrivacy() {
        return getString(K_PRIVACY, "EVERYONE");
    }

    public void setSlideInNotify(boolean enable) {
        putBoolean(K_LIVE_SLIDE_IN_NOTIFY, enable);
    }

    public boolean isSlideInNotify() {
        return getBoolean(K_LIVE_SLIDE_IN_NOTIFY, false);
    }

    public void setLiveNotifyAllowed(boolean allowed) {
        putBoolean(K_LIVE_NOTIFY_ALLOWED, allowed);
    }

    /**
     * An empty title is passed to putString as null, the same value that is used to clear it.
     */
    public void setLiveTitle(String liveTitle) {
        if (!TextUtils.isEmpty(liveTitle)) {
            putString(K_LIVE_TITLE, liveTitle);
        } else {
            putString(K_LIVE_TITLE, null);
        }
    }

    public String getLiveTitle() {
        return getString(K_LIVE_TITLE, null);
    }

    /**
     * Uses the same empty-to-null handling as setLiveTitle, and setLiveGroup below does the same.
     */
    public void setLiveTarget(String target) {
        if (!TextUtils.isEmpty(target)) {
            putString(K_LIVE_TARGET, target);
        } else {
            putString(K_LIVE_TARGET, null);
        }
    }

    public String getLiveTarget() {
        return getString(K_LIVE_TARGET, null);
    }

    public void setLiveGroup(String group) {
        if (!TextUtils.isEmpty(group)) {
            putString(K_LIVE_GROUP, group);
        } else {
            putString(K_LIVE_GROUP, null);
        }
    }

    public String getLiveGroup() {
        return getString(K_LIVE_GROUP, null);
    }

    public void setRecorderUid(String uid) {
        putString(K_LIVE_RECORDER_UID, uid);
    }

    public String getRecorderUid() {
        return getString(K_LIVE_RECORDER_UID, null);
    }

    public void setLiveCheckInterval(long ms) {
        putLong(K_LIVE_CHECK_INTERVAL, ms);
    }

    /**
     * Returns 30 when no interval has been stored.
     */
    public long getLiveCheckInterval() {
        return getLong(K_LIVE_CHECK_INTERVAL, 30L);
    }

    public void setFacebookDataSource(String fileName) {
        putString(K_FB_DATA_SOURCE, fileName);
    }

    public String getFacebookDataSource() {
        return getString(K_FB_DATA_SOURCE, null);
    }

    public void setCaptureFacebookPage(boolean enable) {
        putBoolean(K_CAPTURE_FACEBOOK_PAGE, enable);
    }

    /**
     * Defaults to true when never set.
     */
    public boolean isCaptureFacebookPage() {
        return getBoolean(K_CAPTURE_FACEBOOK_PAGE, true);
    }
}
