/*
 * Keeps Twitch live settings in the private shared preferences file sp_twitch_live, read and
 * written through the BasePrefs getters and putters: region, notification flags, stream title,
 * category, stream key, check interval, login token and the chat prompt flag. getInstance creates
 * one shared instance on its first call, under a lock on the class, and later calls return that
 * instance whatever context they pass.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.prefs.BasePrefs;

/**
 * Twitch live settings stored in shared preferences
 */
public class TwitchPrefs extends BasePrefs {

    private static TwitchPrefs instance ;
    private Context context;
    public static TwitchPrefs getInstance(Context context) {
        if(instance == null){
            synchronized(TwitchPrefs.class){
                if(instance == null){
                    instance = new TwitchPrefs(context);
                }
            }
        }
        return instance;
    }

    /**
     * The application context is kept so the long-lived singleton does not hold on to an activity;
     * the given context is used only when getApplicationContext returns null.
     */
    private TwitchPrefs(Context context){
        Context ctx = context.getApplicationContext();
        this.context = ctx != null ? ctx : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences("sp_twitch_live", Context.MODE_PRIVATE);
    }

    public String getLastRegion() {
        return getString("k_lr", ResolutionSettings.getDefaultResolution());
    }

    public boolean isNotifyAllowed() {
       // Notifications count as allowed until setNotifyAllowed(false) is stored.
       return getBoolean("k_lnla", true);
    }

    public void setNotifyStarted(boolean notified) {
        putBoolean("k_lnsc", notified);
    }

    public boolean isNotifyStarted() {
        return getBoolean("k_lnsc", false);
    }

    public void setLastRegion(String count) {
       putString("k_lr", count);
    }

    public void setLiveNotified(boolean b) {
        putBoolean("k_lnsli", b);
    }

    public boolean isLiveNotified(){
        return getBoolean("k_lnsli", false);
    }

    public void setNotifyAllowed(boolean allow) {
        putBoolean("k_lnla", allow);
    }
    public void setStreamTitle(String title) {
        // An empty or null title is written as null rather than as an empty string; setCategory
        // follows the same rule.
        if(!TextUtils.isEmpty(title)) {
            putString("k_lsl", title);
        } else {
            putString("k_lsl", null);
        }
    }

    public String getStreamTitle() {
       return getString("k_lsl", "");
    }
    public void setCategory(String category) {
        if(!TextUtils.isEmpty(category)) {
            putString("k_lcateg", category);
        } else {
            putString("k_lcateg", null);
        }
    }

    public String getCategory() {
        // Unlike the stream title, an unset category defaults to null.
        return getString("k_lcateg", null);
    }

    public void setStreamKey(String streamKey) {
        putString("k_lccsstkn", streamKey);
    }

    public String getStreamKey() {
        return getString("k_lccsstkn", "");
    }

    public void setCheckInterval(long interval) {
        putLong("k_lci", interval);
    }

    public long getCheckInterval() {
        return getLong("k_lci", 10L);
    }

    public void setLoginToken(String token) {
        putString("k_clit", token);
    }

    public String getLoginToken() {
        return getString("k_clit", "");
    }

    public void setFirstPromptPending(boolean b) {
        putBoolean("k_lcfp", b);
    }

    public boolean isFirstPromptPending() {
        // Defaults to true, so the prompt stays pending until TwitchLiveController.onShow stores
        // false.
        return getBoolean("k_lcfp", true);
    }
}
