/*
 * Offers one static method that takes an RtmpStreamManager stream-state listener; its body is
 * empty.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.stream;

public abstract class StreamListeners {
    public static void registerListener(RtmpStreamManager.StreamStateListener listener) {
    }
}
