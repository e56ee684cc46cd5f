/*
 * Holds a static registration method taking a FacebookLiveStreamer stream listener.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.stream;

public abstract class StreamListenerUtils {

    public static void registerListener(final FacebookLiveStreamer.StreamListener listener) {

    }
}
