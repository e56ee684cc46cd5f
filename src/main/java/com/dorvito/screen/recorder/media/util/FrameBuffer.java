/*
 * Carries one sample between a producer and a consumer. The first constructor takes a codec
 * BufferInfo and its time. The second builds info spanning the buffer's remaining bytes. The third
 * has no owner and marks a null buffer as end of stream. Fields are public and mutable.
 */
package com.dorvito.screen.recorder.media.util;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * One media sample: its bytes, its codec buffer info and its time. release() hands the buffer back
 * to the owner that created it (its BufferCallback), if any.
 */
public class FrameBuffer {
    public ByteBuffer buffer;
    public MediaCodec.BufferInfo info;
    public long timeUs;
    private final BufferCallback callback;

    public FrameBuffer(BufferCallback callback, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        this.callback = callback;
        this.buffer = buffer;
        // A null info is replaced, so info is never null and isEndOfStream can read its flags.
        this.info = info != null ? info : new MediaCodec.BufferInfo();
        this.timeUs = this.info.presentationTimeUs;
    }

    public FrameBuffer(BufferCallback callback, ByteBuffer buffer, long timeUs) {
        this(callback, buffer, new MediaCodec.BufferInfo());
        this.timeUs = timeUs;
        // Size is the bytes from position to limit at construction, with offset 0 and no flags.
        info.set(0, buffer != null ? buffer.remaining() : 0, timeUs, 0);
    }

    /**
     * A frame without data (null buffer) marks the end of stream.
     */
    public FrameBuffer(ByteBuffer buffer, long timeUs) {
        this(null, buffer, timeUs);
        if (buffer == null) {
            info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        }
    }

    public boolean isEndOfStream() {
        return buffer == null || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    /**
     * Gives a decoded frame back to its decoder, drawn to the decoder's Surface or not. Other
     * frames have nothing to draw and are released.
     */
    public void render(boolean render) {
        release();
    }

    public void release() {
        // Frames built without a callback do nothing on release.
        if (callback != null) {
            callback.onBufferReleased(this, false);
        }
    }
}
