/*
 * Keeps the live-feed on/off switch, the notification switch and a selected live id in a private
 * SharedPreferences file, shared through one lazily created instance. The subclass supplies the
 * file through getPreferences. Each setter and getter passes a short key constant to an inherited
 * put or get helper. Both switches read as enabled until a value is written, and the selected id
 * reads as an empty string rather than null.
 */
package com.dorvito.screen.recorder.main.videos.live;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

public class LiveFeedPrefs extends BasePrefs {
    private static final String PREF_NAME = "sp_lvfeed";

    private static final String K_LIVE_FEED_ENABLE = "k_lvfe1";
    private static final String K_LIVE_FEED_NOTIFY_SWITCH = "k_lvfns";
    private static final String K_SELECTED_LIVE_ID = "k_lfsid";

    private static LiveFeedPrefs instance;
    private Context appContext;

    /**
     * Whichever context reaches this first creates the instance; contexts passed on later calls
     * are ignored.
     */
    public static LiveFeedPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (LiveFeedPrefs.class) {
                if (instance == null) {
                    instance = new LiveFeedPrefs(context);
                }
            }
        }
        return instance;
    }

    private LiveFeedPrefs(Context context) {
        // Keeping the application context lets the long-lived singleton avoid holding on to the
        // activity or service that first asked for it.
        this.appContext = context.getApplicationContext();
    }

    @Override
    protected SharedPreferences getPreferences() {
        // The file is looked up by name on every call, so all instances and helpers share the same
        // "sp_lvfeed" storage.
        return appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLiveFeedEnabled(boolean enabled) {
        putBoolean(K_LIVE_FEED_ENABLE, enabled);
    }

    public boolean isLiveFeedEnabled() {
        // The feed counts as enabled when no value has been saved yet.
        return getBoolean(K_LIVE_FEED_ENABLE, true);
    }

    public void setLiveFeedNotifyEnabled(boolean enabled) {
        putBoolean(K_LIVE_FEED_NOTIFY_SWITCH, enabled);
    }

    public boolean isLiveFeedNotifyEnabled() {
        // Notifications also count as enabled until explicitly turned off.
        return getBoolean(K_LIVE_FEED_NOTIFY_SWITCH, true);
    }


    public void setSelectedLiveId(String selectedId) {
        putString(K_SELECTED_LIVE_ID, selectedId);
    }

    public String getSelectedLiveId() {
        // Returns an empty string, never null, when no id has been stored.
        return getString(K_SELECTED_LIVE_ID, "");
    }
}
