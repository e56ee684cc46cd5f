package com.dorvito.screen.recorder.main.live.platforms.facebook;

/**
 * Holds a FacebookUtils.AuthCallback together with a string key, both fixed at construction in
 * final fields.
 */
final class AuthCallbackHandler{
    private final FacebookUtils.AuthCallback callback;
    private final String key;

    AuthCallbackHandler(FacebookUtils.AuthCallback callback, String key){
        this.callback = callback;
        this.key = key;
    }
}
