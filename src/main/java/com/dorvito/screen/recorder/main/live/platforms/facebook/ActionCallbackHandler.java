package com.dorvito.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the FacebookUtils.ActionCallback given to its package-private constructor in a final
 * field.
 */
final class ActionCallbackHandler{
    private final FacebookUtils.ActionCallback callback;

    ActionCallbackHandler(FacebookUtils.ActionCallback callback){
        this.callback = callback;
    }

}
