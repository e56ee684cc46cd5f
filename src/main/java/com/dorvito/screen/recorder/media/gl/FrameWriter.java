package com.dorvito.screen.recorder.media.gl;

import android.view.Surface;

/**
 * Draws into an encoder's input surface through EGL: open() makes a GL context current on the
 * calling thread with the surface as its target, each writeFrame() hands the frame drawn since to
 * the encoder with the time set by setTimeUs(), and close() tears the context down.
 */
public class FrameWriter {
    private final Surface surface;
    private EglCore egl;

    public FrameWriter(Surface surface) {
        if (surface == null) {
            throw new NullPointerException("surface is null");
        }
        this.surface = surface;
    }

    public void open() {
        egl = new EglCore(surface);
        egl.makeCurrent();
    }

    /**
     * The presentation time of the next frame, in nanoseconds.
     */
    public void setTimeUs(long timeNs) {
        if (egl != null) {
            egl.setPresentationTime(timeNs);
        }
    }

    public boolean writeFrame() {
        return egl != null && egl.swapBuffers();
    }

    public void close() {
        if (egl != null) {
            egl.release();
            egl = null;
        }
    }
}
