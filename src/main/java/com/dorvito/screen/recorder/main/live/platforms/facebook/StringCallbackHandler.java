package com.dorvito.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the FacebookUtils.StringCallback passed to its package-private constructor in a final
 * field.
 */
final class StringCallbackHandler{
    private final FacebookUtils.StringCallback callback;

    StringCallbackHandler(FacebookUtils.StringCallback callback){
        this.callback = callback;
    }
}
