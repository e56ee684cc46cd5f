/*
 * Checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package com.dorvito.screen.recorder.main.gif.encoder;

public class MuxerException extends Exception {
    public MuxerException(String message) {
        super(message);
    }

    public MuxerException(String message, Throwable cause) {
        super(message, cause);
    }
}
