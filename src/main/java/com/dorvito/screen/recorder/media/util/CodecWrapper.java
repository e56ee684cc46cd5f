/*
 * Passes every call straight through to one MediaCodec and adds only a started flag. start sets
 * the flag after the codec starts, and stop and release clear it, so a holder can tell whether the
 * codec got past configure and start before feeding or draining it.
 */
package com.dorvito.screen.recorder.media.util;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A MediaCodec that remembers whether it has been started, so its owner can tell a prepared codec
 * from one that failed to configure.
 */
public class CodecWrapper {
    private final MediaCodec codec;
    /**
     * volatile so a thread other than the one that started or stopped the codec reads the current
     * state.
     */
    private volatile boolean started;

    private CodecWrapper(MediaCodec codec) {
        this.codec = codec;
    }

    /** An encoder for the MIME type. */
    public static CodecWrapper createByType(String mime) throws IOException {
        // createEncoderByType takes the platform's default encoder for the type, while
        // createByName can yield any codec by its exact name.
        return new CodecWrapper(MediaCodec.createEncoderByType(mime));
    }

    public static CodecWrapper createByName(String name) throws IOException {
        return new CodecWrapper(MediaCodec.createByCodecName(name));
    }

    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        codec.configure(format, surface, crypto, flags);
    }

    public Surface createInputSurface() {
        return codec.createInputSurface();
    }

    public void start() {
        codec.start();
        // Set only after codec.start() returns, so a start that throws leaves the wrapper reported
        // as not started.
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void stop() {
        // Cleared before the codec call, so the flag reads false even when stop or release throws.
        started = false;
        codec.stop();
    }

    public void release() {
        started = false;
        codec.release();
    }

    public void flush() {
        codec.flush();
    }

    public void signalEndOfInputStream() {
        codec.signalEndOfInputStream();
    }

    public void setParameters(Bundle params) {
        codec.setParameters(params);
    }

    public MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    public MediaFormat getInputFormat() {
        return codec.getInputFormat();
    }

    public int dequeueInputBuffer(long timeoutUs) {
        return codec.dequeueInputBuffer(timeoutUs);
    }

    public ByteBuffer getInputBuffer(int index) {
        return codec.getInputBuffer(index);
    }

    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    public ByteBuffer getOutputBuffer(int index) {
        return codec.getOutputBuffer(index);
    }

    public void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }
}
