/*
 * Supplies the signed-in user's Facebook avatar URL, stored under the auth-account key, to a
 * StringCallback. setCallback answers at once from AppPreferences when the user is logged in and a
 * value is stored. Otherwise it fetches the URL on a background thread, saves it, and answers on
 * the main thread. The tokenRequested flag lets only one fetch run at a time.
 */
package com.dorvito.screen.recorder.main.account.facebook;

import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.analytics.account.CallbackSource;
import com.dorvito.screen.recorder.main.live.common.analytics.account.StringCallback;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class FacebookTokenProvider extends CallbackSource {
    private static volatile FacebookTokenProvider instance;

    private volatile boolean tokenRequested = false;

    private FacebookTokenProvider() {
    }

    public static FacebookTokenProvider getInstance() {
        if (instance == null) {
            synchronized (FacebookTokenProvider.class) {
                if (instance == null) {
                    instance = new FacebookTokenProvider();
                }
            }
        }
        return instance;
    }

    @Override
    public void setCallback(StringCallback callback) {
        //获取token
        String token = getToken();
        if (!TextUtils.isEmpty(token)) {
            callback.onData(token);
            tokenRequested = false;
        } else {
            // While a fetch runs, a second caller returns here and its callback is never called;
            // only the caller that started the fetch receives the value.
            if (tokenRequested) {
                return;
            }
            tokenRequested = true;
            requestToken(callback);
        }
    }

    /**
     * 请求token
     */
    private void requestToken(StringCallback callback) {
        // The fetched avatar url (the live control shows it) is saved before the callback runs and
        // is passed on without an emptiness check.
        ThreadUtils.runInBackground(() -> {
            String token = FacebookUtils.getUserAvatarUrl();
            AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setFacebookAuthAccount(token);
            ThreadUtils.runOnMainThread(() -> {
                callback.onData(token);
                tokenRequested = false;
            });
        });
    }

    /**
     * Returns null when isLoggedIn is false, even if a value is stored, so setCallback then starts
     * a fetch.
     */
    public String getToken() {
        if (FacebookLoginManager.getInstance().isLoggedIn()) {
            return AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getFacebookAuthAccount();
        }
        return null;
    }
}
