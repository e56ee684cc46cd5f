package com.dorvito.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the FacebookUtils.UrlCallback passed to its package-private constructor in a final field.
 */
final class UrlCallbackHandler{
    private final FacebookUtils.UrlCallback callback;

    UrlCallbackHandler(FacebookUtils.UrlCallback callback){
        this.callback = callback;
    }
}
