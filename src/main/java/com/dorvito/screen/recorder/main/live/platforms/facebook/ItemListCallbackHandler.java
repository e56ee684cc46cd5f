package com.dorvito.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the FacebookUtils.ItemListCallback passed to its package-private constructor in a final
 * field.
 */
final class ItemListCallbackHandler{
    private final FacebookUtils.ItemListCallback callback;

    ItemListCallbackHandler(FacebookUtils.ItemListCallback callback){
        this.callback = callback;
    }
}
