/*
 * Checked exception with an empty constructor and one taking a message and cause; @Keep stops code
 * shrinking from removing or renaming it.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.exception;

import android.support.annotation.Keep;

@Keep
public class IdTokenException extends Exception {

    public IdTokenException() {
    }

    public IdTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
