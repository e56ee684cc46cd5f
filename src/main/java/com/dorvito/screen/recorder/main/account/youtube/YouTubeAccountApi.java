/*
 * Defines a YouTube account back end: silent login, login with a key and auth value, sign-out,
 * login checks and authorization requests. Results come back through SignInCallback,
 * WebLoginCallback or BdussHelper.AuthCallback. signIn and authorize have empty default bodies, so
 * a subclass that does not override them never calls the callback passed to them.
 */
package com.dorvito.screen.recorder.main.account.youtube;

import com.dorvito.screen.recorder.main.live.tools.BdussHelper;

public abstract class YouTubeAccountApi {

    public interface SignInCallback {
        void onSuccess(String account);

        void onError(int status, String message);
    }

    public interface WebLoginCallback {
        void onResult(String authCode, String webClientId);
        void onError(int errorCode, String message);
    }

    public void signIn(String webClientId, SignInCallback callback) {
    }

    public abstract void loginSilently(BdussHelper.AuthCallback authCallback);

    public abstract void signOut();

    public abstract void loginWithToken(BdussHelper.AuthCallback authCallback, String appKey, String auth);

    public abstract void checkLogin();

    public abstract void requestAuth(boolean offlineAccess, String webClientId, SignInCallback callback);


    public void authorize(String webClientId, String token, WebLoginCallback callback) {}
}
