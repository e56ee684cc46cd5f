package com.dorvito.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the FacebookUtils.VideoCallback passed to its package-private constructor in a final
 * field.
 */
final class VideoCallbackHandler{
    private final FacebookUtils.VideoCallback callback;

    VideoCallbackHandler(FacebookUtils.VideoCallback callback){
        this.callback = callback;
    }
}
