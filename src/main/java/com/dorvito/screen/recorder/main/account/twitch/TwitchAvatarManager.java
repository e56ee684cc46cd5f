/*
 * Supplies the Twitch account name to a StringCallback. The name comes from AppPreferences when
 * the user is logged in, or else from a Twitch user-info request. setCallback starts the load at
 * once. onText must have stored the channel name before a request is made, since requestAvatar
 * passes channelName to TwitchApi.getUserInfo. On success the name is saved, set on the current
 * LiveParams and delivered. The fetching flag keeps at most one request in flight across all
 * callers of the singleton.
 */
package com.dorvito.screen.recorder.main.account.twitch;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.account.CallbackSource;
import com.dorvito.screen.recorder.main.live.common.analytics.account.StringCallback;
import com.dorvito.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveParams;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.TwitchProfile;
import com.dorvito.screen.recorder.utils.Logger;

public class TwitchAvatarManager extends CallbackSource {
    private static volatile TwitchAvatarManager instance;

    private TwitchAvatarManager() {
    }

    public static TwitchAvatarManager getInstance() {
        if (instance == null) {
            synchronized (TwitchAvatarManager.class) {
                if (instance == null)
                    instance = new TwitchAvatarManager();
            }
        }
        return instance;
    }

    /**
     * Set before a request and cleared in both outcomes of AvatarFetchCallback. While it is set, a
     * call that finds no cached name returns without calling its callback.
     */
    private volatile boolean fetching = false;

    @Override
    public void setCallback(StringCallback callback) {
        loadAvatar(callback);
    }

    public void loadAvatar(StringCallback callback) {
        String cachedToken = getCachedToken();
        if (!TextUtils.isEmpty(cachedToken)) {
            callback.onData(cachedToken);
            return;
        }
        if (fetching) {
            return;
        }
        fetching = true;
        requestAvatar(callback);
    }

    /**
     * Holds whatever onText last stored, and null if onText has not run; requestAvatar sends it as
     * is.
     */
    private String channelName;

    @Override
    public void onText(String channelName) {
        this.channelName = channelName;
    }

    class AvatarFetchCallback implements TwitchApi.UserCallback {
        StringCallback callback;

        AvatarFetchCallback(StringCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(int error, VolleyError trace) {
            Logger.log("twiavamanager", "request avatar error.");
            fetching = false;
        }

        @Override
        public void onUserInfo(TwitchProfile profile) {
            // Saving the name first lets later loads take the cached path instead of a new
            // request, as long as TwitchLoginManager still reports a login.
            AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setTwitterAuthAccount(profile.userName);
            LiveParams params = (LiveParams) LiveController.getCurrent();
            if (params != null) {
                params.setLoginName(profile.userName);
            }
            callback.onData(profile.userName);

            fetching = false;
        }
    }

    private void requestAvatar(StringCallback callback) {
        TwitchApi.getUserInfo(channelName, "twiavamanager", new AvatarFetchCallback(callback));
    }

    /**
     * Returns the stored account name only while logged in, else null; a null or empty result
     * makes loadAvatar start a request.
     */
    public String getCachedToken() {
        if (TwitchLoginManager.getInstance().isLoggedIn())
            return AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getTwitterAuthAccount();
        return null;
    }

}
