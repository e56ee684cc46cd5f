/*
 * Static entry points that take a LivePublisher.PublishListener, one of them also a target
 * LivePublisher.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

public abstract class ListenerHelper {

    public static void attachListener(LivePublisher.PublishListener listener) {
    }

    public static void attachListenerTo(LivePublisher.PublishListener listener, LivePublisher publisher) {
    }
}
