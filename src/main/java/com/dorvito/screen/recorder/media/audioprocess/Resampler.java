/*
 * Resamples 16-bit little-endian interleaved PCM by linear interpolation between neighbouring
 * frames. Each resample call reads whole frames and puts the previous call's last frame in front.
 * It advances a fractional read position by inRate/outRate per output frame. The position and the
 * last frame carry over to the next call unless flush is set. AudioInfo sizes the output buffer
 * with getOutputSize before each call.
 */
package com.dorvito.screen.recorder.media.audioprocess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Linear-interpolation sample rate converter for 16-bit interleaved PCM. It keeps the last input
 * frame between calls so consecutive buffers join without a click.
 */
public class Resampler {
    private final int inRate;
    private final int outRate;
    private final int channels;
    private final short[] last;
    private boolean hasLast;
    /**
     * Fractional frame index into the current call's frames, where index 0 is the carried frame
     * when there is one.
     */
    private double position;

    public Resampler(int inRate, int outRate, int channels, int bufferSize) {
        this.inRate = inRate;
        this.outRate = outRate;
        this.channels = Math.max(channels, 1);
        this.last = new short[this.channels];
    }

    /** Bytes of output that inSize bytes of input can give at most. */
    public int getOutputSize(int inSize) {
        int frames = inSize / (2 * channels) + 2;
        // Two extra input frames cover the carried frame and rounding, plus one spare output
        // frame. Example: 4096 bytes of stereo from 44100 to 48000 Hz give 1026 frames, then 1117
        // output frames, then 4472 bytes.
        return (int) Math.ceil(frames * (double) outRate / inRate) * 2 * channels + 2 * channels;
    }

    /**
     * Converts size bytes of in into out, which is cleared first and flipped for reading after.
     * With flush the carried state is dropped afterwards, for a new rate or the end.
     */
    public void resample(ByteBuffer in, ByteBuffer out, int size, boolean flush) {
        out.clear();
        ByteBuffer src = in.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer dst = out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int frames = size / (2 * channels);
        short[][] samples = new short[frames + 1][channels];
        int base = 0;
        if (hasLast) {
            samples[0] = last.clone();
            base = 1;
        } else {
            samples = new short[frames][channels];
        }
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                samples[base + f][c] = src.getShort();
            }
        }
        in.position(in.position() + frames * 2 * channels);
        int total = samples.length;
        // Example: 48000 to 44100 Hz steps about 1.088 input frames per output frame.
        double step = inRate / (double) outRate;
        // Interpolation needs frame i + 1, so output stops before the last frame, which is carried
        // to the next call.
        while (position + 1 < total && dst.remaining() >= 2 * channels) {
            int i = (int) position;
            double frac = position - i;
            for (int c = 0; c < channels; c++) {
                double v = samples[i][c] * (1 - frac) + samples[i + 1][c] * frac;
                dst.putShort((short) Math.round(v));
            }
            position += step;
        }
        if (total > 0) {
            System.arraycopy(samples[total - 1], 0, last, 0, channels);
            hasLast = true;
            // Rebases position onto the last frame, which becomes index 0 of the next call.
            position -= total - 1;
        }
        if (flush) {
            hasLast = false;
            position = 0;
        }
        out.position(dst.position());
        out.flip();
    }
}
