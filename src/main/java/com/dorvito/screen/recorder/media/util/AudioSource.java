/*
 * Describes a started 16-bit PCM input that callers query for rate, channel count and source type,
 * read from repeatedly into a ByteBuffer, and release once done.
 */
package com.dorvito.screen.recorder.media.util;

import java.nio.ByteBuffer;

/**
 * A source of 16-bit PCM, such as the microphone.
 */
public interface AudioSource {
    int getSampleRate();

    int getChannelCount();

    /**
     * The MediaRecorder.AudioSource the samples come from.
     */
    int getType();

    /**
     * Reads up to size bytes into buffer at its position; returns the count read, or a negative
     * AudioRecord error.
     */
    int read(ByteBuffer buffer, int size);

    void release();
}
