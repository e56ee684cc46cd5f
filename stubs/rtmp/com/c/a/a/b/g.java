package com.c.a.a.b;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the RTMP client SDK's log writer (the SDK is served by no registry): closes the
 * log output it was given.
 */
public class g {
    private final Closeable output;

    public g(Closeable output) {
        this.output = output;
    }

    public void c() {
        try {
            output.close();
        } catch (IOException ignored) {
        }
    }
}
