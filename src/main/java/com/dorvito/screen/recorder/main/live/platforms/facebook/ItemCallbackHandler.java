package com.dorvito.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the FacebookUtils.ItemCallback passed to its package-private constructor in a final field.
 */
final class ItemCallbackHandler{
    private final FacebookUtils.ItemCallback callback;

    ItemCallbackHandler(FacebookUtils.ItemCallback callback){
        this.callback = callback;
    }
}
