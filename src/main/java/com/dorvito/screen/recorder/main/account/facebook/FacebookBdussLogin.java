/*
 * Wraps FacebookBdussRequest in a process-wide singleton that lets only one login attempt run at a
 * time. login registers a wrapper callback with the shared request queue. The wrapper forwards the
 * result to the caller and then clears the in-progress flag. A second login made before the answer
 * arrives is dropped, and its callback is never called. A null callback is allowed: the request
 * still runs and the flag is still reset.
 */
package com.dorvito.screen.recorder.main.account.facebook;

import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;

public class FacebookBdussLogin {
    private static FacebookBdussLogin instance;
    private boolean loginInProgress = false;

    private FacebookBdussLogin() {
    }

    public static FacebookBdussLogin getInstance() {
        if (instance == null) {
            synchronized (FacebookLoginManager.class) {
                if (instance == null) {
                    instance = new FacebookBdussLogin();
                }
            }
        }
        return instance;
    }

    public void login(FacebookBdussRequest.Callback callback) {
        if (loginInProgress) {
            return;
        }
        loginInProgress = true;
        FacebookBdussRequest.addCallback(new FacebookBdussRequest.Callback() {
            @Override
            public void onSuccess(String bduss) {
                if (callback != null) {
                    callback.onSuccess(bduss);
                }
                loginInProgress = false;
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    Exception ex;
                    if (e != null) {
                        // Failure messages gain the prefix "BDUSS_", so "timeout" becomes
                        // "BDUSS_timeout", and the original exception is kept as the cause; a null
                        // exception gives a plain Exception with no message.
                        ex = new Exception(wrapMessage(e.getMessage()), e);
                    } else {
                        ex = new Exception();
                    }
                    callback.onFailure(ex);
                }
                loginInProgress = false;
            }

            private String wrapMessage(String msg) {
                return "BDUSS_" + msg;
            }
        });
    }

    public boolean isBdussSaved() {
        return !TextUtils.isEmpty(FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).getFacebookDataSource());
    }
}
