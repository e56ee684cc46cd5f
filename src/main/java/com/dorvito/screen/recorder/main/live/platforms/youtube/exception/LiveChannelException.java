/*
 * Checked exception offering an empty constructor or one that stores a message and a cause; @Keep
 * keeps shrinking tools from stripping or renaming the class.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.exception;

import android.support.annotation.Keep;

@Keep
public class LiveChannelException extends Exception {

    public LiveChannelException() {
    }

    public LiveChannelException(String message, Throwable cause) {
        super(message, cause);
    }
}
