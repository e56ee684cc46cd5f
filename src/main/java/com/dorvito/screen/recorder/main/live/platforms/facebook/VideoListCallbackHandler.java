package com.dorvito.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the FacebookUtils.VideoListCallback passed to its package-private constructor in a single
 * final field.
 */
final class VideoListCallbackHandler{

    private final FacebookUtils.VideoListCallback callback;

    VideoListCallbackHandler(FacebookUtils.VideoListCallback callback){
        this.callback = callback;
    }

}
