/*
 * Supplies the Tamago account avatar URL to a string callback, as a lazily created singleton.
 * While a token is stored, the value in AppPreferences is returned at once. Otherwise one
 * user-info request goes through TamagoApi, and its avatar URL is passed to the callback and
 * copied onto the current live params. The loadingAvatar flag, shared with the inner request
 * callback, blocks new requests until the pending one ends.
 */
package com.dorvito.screen.recorder.main.account.tamago;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.account.CallbackSource;
import com.dorvito.screen.recorder.main.live.common.analytics.account.StringCallback;
import com.dorvito.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.UserInfo;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.TamagoParams;
import com.dorvito.screen.recorder.utils.Logger;

public class TamagoAvatarLoader extends CallbackSource {

    private volatile static TamagoAvatarLoader instance;

    /**
     * Written from the request callbacks and read in loadAvatar; true from request start until
     * onUserInfo or onError.
     */
    private volatile boolean loadingAvatar = false;

    private TamagoAvatarLoader() {
    }

    public static TamagoAvatarLoader getInstance() {
        if (instance == null) {
            synchronized (TamagoAvatarLoader.class) {
                if (instance == null) {
                    instance = new TamagoAvatarLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Registering a callback triggers a load at once, so a stored value reaches the callback
     * before this returns.
     */
    @Override
    public void setCallback(StringCallback callback) {
        loadAvatar(callback);
    }

    public void loadAvatar(StringCallback callback) {
        String cachedAvatar = getCachedAvatar();
        if (!TextUtils.isEmpty(cachedAvatar)) {
            callback.onData(cachedAvatar);
            return;
        }
        // Do not load repeatedly.
        if (loadingAvatar) {
            return;
        }
        loadingAvatar = true;
        requestAvatar(callback);
    }

    private void requestAvatar(StringCallback callback) {
        TamagoApi.requestUserInfo("tamagoavamanager", new AvatarRequestCallback(callback));
    }

    class AvatarRequestCallback implements TamagoApi.UserInfoListener {

        StringCallback callback;

        AvatarRequestCallback(StringCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(int errorCode, VolleyError error) {
            // The callback is not invoked on error; only the flag is cleared, so a later call can
            // request again.
            Logger.log("tamagoavamanager", "request avatar error.");
            loadingAvatar = false;
        }

        @Override
        public void onUserInfo(UserInfo userInfo) {
            // The cast expects Tamago params; when there are no current params, only this update
            // is skipped.
            TamagoParams currentParams = (TamagoParams) LiveController.getCurrent();
            if (currentParams != null) {
                currentParams.setAvatarUrl(userInfo.avatarUrl);
            }
            callback.onData(userInfo.avatarUrl);
            loadingAvatar = false;
        }
    }

    /**
     * Returns null when no token is stored, even if the preference still holds a value.
     */
    public String getCachedAvatar() {
        if (TamagoAccountManager.getInstance().isLoggedIn()) {
            return AppPreferences.getInstance(DuRecorderApplication.getAppContext())
                    .getTgoAuthAccount();
        }
        return null;
    }
}
