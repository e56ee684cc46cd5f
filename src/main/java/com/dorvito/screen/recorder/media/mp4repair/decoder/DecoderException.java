/*
 * An IOException that carries a fatal flag, which is false unless the two-argument constructor
 * sets it.
 */
package com.dorvito.screen.recorder.media.mp4repair.decoder;

import java.io.IOException;

public class DecoderException extends IOException {
    private final boolean fatal;

    public DecoderException(String msg) {
        this(msg, false);
    }

    public DecoderException(String msg, boolean isFatal) {
        super(msg);
        fatal = isFatal;
    }

    public DecoderException(Throwable cause) {
        super(cause);
        fatal = false;
    }

    /**
     * Package-private, so only decoder-package code can read the flag.
     */
    boolean isFatal() {
        return fatal;
    }
}
