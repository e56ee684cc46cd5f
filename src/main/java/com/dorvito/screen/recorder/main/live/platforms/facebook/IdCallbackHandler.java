package com.dorvito.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the FacebookUtils.IdCallback passed to its package-private constructor in a final field.
 */
final class IdCallbackHandler{
    private final FacebookUtils.IdCallback callback;

    IdCallbackHandler(FacebookUtils.IdCallback callback){
        this.callback = callback;
    }
}
