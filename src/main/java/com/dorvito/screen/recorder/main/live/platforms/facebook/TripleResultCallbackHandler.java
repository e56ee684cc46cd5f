package com.dorvito.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the FacebookUtils.TripleResultCallback passed to its package-private constructor in a
 * single final field.
 */
final class TripleResultCallbackHandler{
    private final FacebookUtils.TripleResultCallback callback;

    TripleResultCallbackHandler(FacebookUtils.TripleResultCallback callback){
        this.callback = callback;
    }
}
