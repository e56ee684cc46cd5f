/*
 * Pairs a configured encoder with the MediaFormat it accepted; starting and releasing the codec is
 * left to whoever holds the result.
 */
package com.dorvito.screen.recorder.media.util;

import android.media.MediaFormat;

/**
 * A configured, not yet started encoder and the format it accepted.
 */
public class EncoderResult {
    public final CodecWrapper codec;
    public final MediaFormat format;

    public EncoderResult(CodecWrapper codec, MediaFormat format) {
        this.codec = codec;
        this.format = format;
    }
}
