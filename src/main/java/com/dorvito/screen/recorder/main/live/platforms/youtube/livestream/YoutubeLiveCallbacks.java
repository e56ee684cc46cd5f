/*
 * Provides a static entry point that accepts a YouTube live listener for registration.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.livestream;

public abstract class YoutubeLiveCallbacks {

    public static void register(YoutubeLiveController.LiveListener listener) {
    }

}
