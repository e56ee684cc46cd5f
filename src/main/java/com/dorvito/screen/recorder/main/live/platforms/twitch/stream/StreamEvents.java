/*
 * Declares a static register hook that accepts a TwitchStreamer stream listener.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.stream;

public abstract class StreamEvents {

    public static void register(TwitchStreamer.StreamListener listener) {

    }
}
