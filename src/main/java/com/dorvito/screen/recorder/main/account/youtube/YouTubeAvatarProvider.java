/*
 * Supplies the YouTube avatar URL to a StringCallback. While YouTubeLoginManager reports a login,
 * it gives the stored value at once. Otherwise it runs a single channel fetch through
 * LiveAuthManager and passes the thumbnail it returns. One lazily built instance carries the flag
 * that keeps fetches from overlapping.
 */
package com.dorvito.screen.recorder.main.account.youtube;

import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.analytics.account.CallbackSource;
import com.dorvito.screen.recorder.main.live.common.analytics.account.StringCallback;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveAuthManager;
import com.dorvito.screen.recorder.utils.Logger;

public class YouTubeAvatarProvider extends CallbackSource {

    private static YouTubeAvatarProvider instance;

    private YouTubeAvatarProvider() {}

    public static YouTubeAvatarProvider getInstance() {
        if (instance == null) {
            synchronized (YouTubeAvatarProvider.class) {
                if (instance == null) {
                    instance = new YouTubeAvatarProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Set before a fetch and cleared in each of its three outcomes; while it is set, requestAvatar
     * returns without ever calling the new callback.
     */
    private volatile boolean avatarRequesting = false;

    public String getAvatarUrl() {
        String profile = null;
        // Null unless logged in, which isLoggedIn decides from the stored token, ssudb, account
        // match and expiry.
        if (YouTubeLoginManager.getInstance(DuRecorderApplication.getAppContext()).isLoggedIn()) {
            profile = AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getGoogleAuthAccount();
        }
        return profile;
    }

    @Override
    public void setCallback(StringCallback callback) {
        requestAvatar(callback);
    }

    public void requestAvatar(final StringCallback callback) {
        Logger.info("avam", "request avatar.");
        String avatar = getAvatarUrl();
        if (!TextUtils.isEmpty(avatar)) {
            callback.onData(avatar);
            return;
        }
        if (avatarRequesting) {
            return;
        }
        avatarRequesting = true;
        fetchAvatar(callback);
    }

    private void fetchAvatar(final StringCallback callback) {
        LiveAuthManager.fetchChannel(new LiveAuthManager.AuthCallback() {
            @Override
            public void onChannel(LiveAuthManager.ChannelInfo channelInfo) {
                // The thumbnail goes only to this callback and is not stored here. The two error
                // paths clear the flag without calling back.
                callback.onData(channelInfo.getThumbnail());
                avatarRequesting = false;
            }

            @Override
            public void onAuthRejected() {
                avatarRequesting = false;
            }

            @Override
            public void onError(Exception e) {
                avatarRequesting = false;
            }
        });
    }
}
