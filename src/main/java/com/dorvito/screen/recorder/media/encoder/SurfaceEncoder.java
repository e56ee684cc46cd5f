/*
 * AVC encoder whose input is the Surface returned by the base class. prepare asks for that Surface
 * with the requested size and starts the codec only once the Surface exists, reporting any failure
 * as false. signalEndOfStream sends end-of-input once, marks the stream ended and stops. release
 * frees the Surface before the base class releases the rest.
 */
package com.dorvito.screen.recorder.media.encoder;

import android.media.MediaFormat;
import android.view.Surface;

import com.dorvito.screen.recorder.media.util.Size;

public class SurfaceEncoder extends BaseEncoder {
    protected Surface surface;

    private int requestedWidth = -1;
    private int requestedHeight = -1;

    /**
     * w and h become the encoder size, rounded up to multiples of 16 by the base class.
     * requestedWidth and requestedHeight are passed through to the format config on their own.
     */
    public SurfaceEncoder(int w, int h, int bitRate, int frameRate,
                          int requestedWidth, int requestedHeight) {
        super(w, h, bitRate, frameRate);
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
    }

    /**
     * Reports the rounded encoder size, not the requested one.
     */
    public Size getSize() {
        return new Size(this.width, this.height);
    }

    @Override
    public boolean prepare() {
        log("prepare: ");
        try {
            surface = prepareSurface(MediaFormat.MIMETYPE_VIDEO_AVC, requestedWidth, requestedHeight);
            // Null covers both a missing codec and a failed createInputSurface.
            if (surface == null) {
                log("prepare error");
                return false;
            }
            // The codec is started only after its input surface exists.
            encoder.start();
            log("prepare finishing");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            log("prepare error");
            return false;
        }
    }

    @Override
    protected void drain() {
    }

    @Override
    protected void release() {
        // The Surface is released and cleared first, so getSurface returns null afterwards and a
        // second release skips it.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        super.release();
    }

    public Surface getSurface() {
        return surface;
    }

    @Override
    public boolean signalEndOfStream() {
        // The endOfStream guard makes repeated calls no-ops; every call returns true.
        if (!endOfStream) {
            log("sending EOS to encoder");
            if (encoder != null) {
                // An IllegalStateException, for example from a codec in the wrong state, is
                // ignored so the flag is still set and stop() still runs.
                try {
                    encoder.signalEndOfInputStream();
                } catch (IllegalStateException e) {
                }
            }
            endOfStream = true;
            stop();
        }
        return true;
    }

    @Override
    public void stop() {
        super.stop();
    }
}
