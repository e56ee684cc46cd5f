/*
 * Checked exception with an empty constructor and one forwarding a message and cause; @Keep
 * protects the class from code shrinking.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.exception;

import android.support.annotation.Keep;

@Keep
public class TokenException extends Exception {


    public TokenException() {
    }

    public TokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
