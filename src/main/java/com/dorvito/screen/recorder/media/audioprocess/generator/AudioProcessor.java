/*
 * Produces zero-filled 16-bit PCM buffers on a background thread, for places that need a silent
 * audio track. start() spawns the thread, which hands each new buffer to the callback. stop() only
 * clears the flag, so the loop ends after the callback in progress returns.
 */
package com.dorvito.screen.recorder.media.audioprocess.generator;

import com.dorvito.screen.recorder.media.util.FrameBuffer;

import java.nio.ByteBuffer;

/**
 * Generates silent 16-bit PCM on its own thread, 1024 frames per buffer, stamped from the start
 * time by the amount produced. The callback sets the pace: the next buffer follows when it
 * returns.
 */
public class AudioProcessor implements Runnable {

    public interface Callback {
        void onBuffer(FrameBuffer frameBuffer);
    }

    private static final int FRAMES_PER_BUFFER = 1024;
    private final int sampleRate;
    private final int channels;
    private volatile Callback callback;
    private volatile boolean running;
    private long startTimeUs;
    private Thread thread;

    public AudioProcessor(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setStartTimeUs(long startTimeUs) {
        this.startTimeUs = startTimeUs;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this, "AudioGenerator");
        thread.start();
    }

    public synchronized void stop() {
        running = false;
    }

    @Override
    public void run() {
        // Bytes per buffer are two per sample per channel, so stereo gives 1024 * 2 * 2 = 4096.
        int size = FRAMES_PER_BUFFER * channels * 2;
        long frames = 0;
        while (running) {
            ByteBuffer silence = ByteBuffer.allocateDirect(size);
            // Multiplying before dividing keeps rounding from adding up: at 44100 Hz the second
            // buffer is stamped startTimeUs + 1024000000 / 44100 = startTimeUs + 23219.
            long timeUs = startTimeUs + frames * 1000000L / sampleRate;
            FrameBuffer buffer = new FrameBuffer(null, silence, timeUs);
            frames += FRAMES_PER_BUFFER;
            Callback cb = callback;
            // With no callback the loop ends, and running is cleared so start() can launch a new
            // thread.
            if (cb == null) {
                break;
            }
            cb.onBuffer(buffer);
        }
        running = false;
    }
}
