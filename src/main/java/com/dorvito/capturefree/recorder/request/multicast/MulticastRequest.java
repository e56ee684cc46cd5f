/*
 * Picks the login check, login refresh and request token by which channel slot is enabled,
 * checking isEnabled(1) before isEnabled(2). Slot 1 uses the Ssudb token and the parent's refresh;
 * slot 2 uses the Facebook data source and a Facebook login that stores a new data source and
 * calls retry(). Subclasses only build the call, passing getToken().
 */
package com.dorvito.capturefree.recorder.request.multicast;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.facebook.FacebookBdussLogin;
import com.dorvito.screen.recorder.main.account.facebook.FacebookBdussRequest;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

public abstract class MulticastRequest<T extends ApiResponse> extends BaseRequest<T> {
    private MulticastState channel;

    public MulticastRequest(MulticastState channel, Callback<T> callback) {
        super(callback);
        this.channel = channel;
    }

    @Override
    protected boolean isLoggedIn() {
        // When both slots are enabled slot 1 wins; when neither is, the request counts as logged
        // in and is sent at once.
        if (channel.isEnabled(1)) {
            return super.isLoggedIn();
        } else if (channel.isEnabled(2)) {
            return FacebookBdussLogin.getInstance().isBdussSaved();
        }
        return true;
    }

    @Override
    protected void refreshBduss() {
        if (channel.isEnabled(1)) {
            super.refreshBduss();
        } else if (channel.isEnabled(2)) {
            loginFacebook();
        }
    }

    private void loginFacebook() {
        // The old data source is blanked first; on success the new one is saved before retry() so
        // the resent call's getToken() reads it.
        FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).setFacebookDataSource("");
        FacebookBdussLogin.getInstance().login(new FacebookBdussRequest.Callback() {
            @Override
            public void onSuccess(String dataSource) {
                FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).setFacebookDataSource(dataSource);
                retry();
            }

            @Override
            public void onFailure(Exception e) {
                String msg = TextUtils.isEmpty(e.getMessage()) ? "Unknown" : e.getMessage();
                handleError(msg);
            }
        });
    }

    /**
     * Returns an empty token when channel is null or neither slot is enabled.
     */
    protected String getToken() {
        String token = "";
        if (channel != null) {
            if (channel.isEnabled(1)) {
                token = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getSsudb();
            } else if (channel.isEnabled(2)) {
                token = FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).getFacebookDataSource();
            }
        }
        return token;
    }
}
