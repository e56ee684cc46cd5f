/*
 * Abstract start and cancel of a Facebook login; LoginCallback receives either success or a
 * numeric status with an error text.
 */
package com.dorvito.screen.recorder.main.account.facebook;

public abstract class FacebookLoginFlow {
    public abstract void start(LoginCallback callback);

    public abstract void cancel();

    public interface LoginCallback {
        void onLoginSucceeded();

        void onLoginError(int loginStatus, String errorMessage);
    }
}
