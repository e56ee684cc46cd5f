/*
 * Drives one CodecWrapper codec as a small state machine whose run flags change only under lock,
 * while stopRequested makes stop() and cancel() act once between them. Encoded output is pulled by
 * drainOutput while the drainInfo monitor is held, and release() takes the same monitor to null
 * the codec, so the drain loops never see the codec vanish partway through. Every event goes
 * through post, so with a Handler events arrive in posting order on its thread, and otherwise they
 * run at once on the calling thread. Subclasses plug in through the capture hooks and the mode
 * getters.
 */
package com.dorvito.screen.recorder.media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;

import com.dorvito.screen.recorder.media.util.CodecWrapper;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.Logger;

import java.nio.ByteBuffer;

/**
 * Base of the encoders (screen video and audio). A subclass creates and starts its codec in
 * prepare(); start() then begins the capture, encoded samples go to the callback as copies (onData,
 * after onFormatAdded with the output format), and stop() ends the input, drains the codec to its
 * end of stream and releases it. Input comes either through a Surface (the subclass draws and
 * calls drainFrame) or as PCM buffers through writeFrame.
 */
public abstract class MediaEncoder {

    /**
     * Encoder events; isAudio tells the audio encoder from the video one. Without a Handler they
     * arrive on the encoder's working thread.
     */
    public interface MediaEncoderCallback {
        /**
         * Posted by start() before onFormatChanged, and before anything startCapture produces.
         */
        default void onStarted(MediaEncoder encoder, boolean isAudio) {
        }

        /** The encoder reached its end of stream and has stopped. */
        default void onStop(MediaEncoder encoder, boolean isAudio) {
        }

        /**
         * Sent by cancel() in place of onKeyFrameFound and onStop.
         */
        default void onCancelled(MediaEncoder encoder, boolean isAudio) {
        }

        /**
         * Sent for failures while writing, draining, stopping or capturing; reporting changes no
         * run state, so the encoder keeps going unless the receiver stops it.
         */
        default void onError(MediaEncoder encoder, boolean isAudio, Exception e) {
        }

        /** The codec's output format, before the first sample. */
        default int onFormatAdded(MediaEncoder encoder, boolean isAudio, MediaFormat format) {
            return 0;
        }

        /** The codec's input format, when the encoder starts. */
        default void onFormatChanged(MediaEncoder encoder, boolean isAudio, MediaFormat format) {
        }

        /** An encoded sample; the receiver owns it and releases it. */
        default void onData(MediaEncoder encoder, boolean isAudio, FrameBuffer data) {
        }

        /** The last sample of the segment is out (sent right before onStop). */
        default void onKeyFrameFound(MediaEncoder encoder, boolean isAudio) {
        }
    }

    /**
     * Wait for one dequeue of an input or output buffer: 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * How long stop() keeps draining for the end-of-stream sample before it gives up and releases
     * the codec.
     */
    private static final long EOS_WAIT_MS = 3000;

    /**
     * Guards the run flags in start, pause, resume, stop, cancel and finish; finish also wakes any
     * thread waiting on it.
     */
    protected final Object lock = new Object();
    protected CodecWrapper encoder;
    protected MediaFormat format;
    protected volatile boolean prepared;
    protected volatile boolean started;
    protected volatile boolean running;
    /**
     * Set by the first stop() or cancel() and never cleared, so the encoder cannot be started
     * again after either.
     */
    protected volatile boolean stopRequested;
    /**
     * Set by finish; writeFrame and its copy loop check it so they stop feeding the codec.
     */
    protected volatile boolean stopped;
    protected volatile boolean paused;
    protected volatile boolean dropping;
    /**
     * Set once an end-of-stream input buffer is queued or the end-of-stream output comes out, so
     * signalEndOfStream does not queue a second one.
     */
    protected volatile boolean endOfStream;
    /**
     * Monotonic start in microseconds from System.nanoTime; resume moves it forward by the paused
     * span.
     */
    protected long startTimeUs;
    /**
     * -1 while not paused.
     */
    private long pauseStartUs = -1;
    private volatile MediaEncoderCallback callback;
    private volatile Handler callbackHandler;
    /**
     * Reused for every dequeued output buffer, and also the monitor that keeps draining and
     * release() from running at the same time.
     */
    private final MediaCodec.BufferInfo drainInfo = new MediaCodec.BufferInfo();
    /**
     * True once drainOutput has seen the end-of-stream output, so drainUntilEndOfStream returns at
     * once.
     */
    private volatile boolean outputEnded;

    /**
     * Creates and starts the codec; true when it is ready for start().
     */
    public abstract boolean prepare();

    public boolean isPrepared() {
        // Checks the codec rather than the prepared flag, so this turns false once release() has
        // nulled the codec.
        return encoder != null && encoder.isStarted();
    }

    public void setCallback(MediaEncoderCallback callback) {
        setCallback(callback, null);
    }

    /**
     * With a handler the events are posted to its thread.
     */
    public void setCallback(MediaEncoderCallback callback, Handler handler) {
        this.callback = callback;
        this.callbackHandler = handler;
    }

    public void start() {
        synchronized (lock) {
            // A second start, a start after stop or cancel, or a start before prepare() made a
            // codec does nothing.
            if (running || stopRequested || encoder == null) {
                return;
            }
            running = true;
            started = true;
            stopped = false;
            startTimeUs = System.nanoTime() / 1000L;
        }
        // The input format is read outside lock; if reading it fails, the error is only logged,
        // setMaxInputSize gets null and onFormatChanged is skipped.
        MediaFormat input = null;
        try {
            input = encoder.getInputFormat();
        } catch (Exception e) {
            log("no input format: " + e);
        }
        setMaxInputSize(input);
        final MediaFormat inputFormat = input;
        // Posted before startCapture runs, so without a Handler the receiver sees onStarted before
        // any captured data.
        post(new Runnable() {
            @Override
            public void run() {
                MediaEncoderCallback cb = callback;
                if (cb != null) {
                    cb.onStarted(MediaEncoder.this, isAudio());
                    if (inputFormat != null) {
                        cb.onFormatChanged(MediaEncoder.this, isAudio(), inputFormat);
                    }
                }
            }
        });
        startCapture();
    }

    public void pause() {
        synchronized (lock) {
            // Pausing works only while running, and a repeated pause keeps the first pause time.
            if (!running || paused) {
                return;
            }
            paused = true;
            dropping = true;
            pauseStartUs = System.nanoTime() / 1000L;
        }
        pauseCapture();
        // flushFrames drops what the capture still holds, so frames taken before the pause are not
        // encoded after it.
        flushFrames();
    }

    /**
     * Paused time is taken out of the start time, so elapsed-time stamps continue without a gap.
     */
    public void resume() {
        synchronized (lock) {
            if (!running || !paused) {
                return;
            }
            paused = false;
            dropping = false;
            if (pauseStartUs >= 0) {
                // Example: started at 1,000,000 µs, paused at 5,000,000 and resumed at 7,000,000
                // gives a start of 3,000,000, so a stamp taken at 8,000,000 is 5,000,000 µs
                // elapsed, with the 2 s pause left out.
                startTimeUs += System.nanoTime() / 1000L - pauseStartUs;
                pauseStartUs = -1;
            }
        }
        resumeCapture();
    }

    /**
     * Ends the input, waits for the codec's end of stream, releases it and reports onStop.
     * Repeated calls do nothing.
     */
    public void stop() {
        boolean wasRunning;
        synchronized (lock) {
            if (stopRequested) {
                return;
            }
            stopRequested = true;
            // Only a running encoder has capture and codec input to end; one that never started
            // goes straight to finish.
            wasRunning = running;
        }
        if (wasRunning) {
            try {
                // Order matters: capture stops first, drainEncoder lets it hand over its last
                // frame, then the end-of-stream buffer is queued and output is drained until it
                // comes out, so no sample is queued after the end.
                stopCapture();
                drainEncoder();
                signalEndOfStream();
                drainUntilEndOfStream();
            } catch (Exception e) {
                // Even after a failure here, finish still runs, so the codec is released and
                // onStop follows onError.
                reportError(e);
            }
        }
        finish(false);
    }

    /**
     * Stops at once without waiting for the pending samples, and reports onCancelled.
     */
    public void cancel() {
        boolean wasRunning;
        synchronized (lock) {
            if (stopRequested) {
                return;
            }
            stopRequested = true;
            wasRunning = running;
        }
        if (wasRunning) {
            try {
                // Cancel skips draining and the end-of-stream buffer; samples still inside the
                // codec are lost when finish releases it.
                stopCapture();
            } catch (Exception e) {
                // A capture failure on cancel is only logged, not sent as onError.
                log("stopCapture: " + e);
            }
        }
        finish(true);
    }

    /**
     * Shared ending of stop and cancel: the flags change first, under lock, so writeFrame stops
     * feeding before release() nulls the codec; the final events are posted last.
     */
    private void finish(boolean cancel) {
        synchronized (lock) {
            running = false;
            stopped = true;
            lock.notifyAll();
        }
        release();
        post(new Runnable() {
            @Override
            public void run() {
                MediaEncoderCallback cb = callback;
                if (cb == null) {
                    return;
                }
                if (cancel) {
                    cb.onCancelled(MediaEncoder.this, isAudio());
                } else {
                    // On a normal stop this is sent even when no end-of-stream sample came out,
                    // for example after the drain timed out.
                    cb.onKeyFrameFound(MediaEncoder.this, isAudio());
                    cb.onStop(MediaEncoder.this, isAudio());
                }
            }
        });
    }

    /**
     * A surface-fed encoder calls this after each frame it submitted: the encoded output is handed
     * on.
     */
    public void signalFrameAvailable() {
        // Drains without waiting, so output that is not ready yet comes out on a later call or
        // during stop().
        drainFrame();
    }

    /**
     * Feeds one PCM buffer (buffer mode); a frame without data ends the stream. The frame is
     * released once copied.
     */
    public void writeFrame(FrameBuffer frame) {
        if (frame == null) {
            return;
        }
        try {
            boolean eos = frame.isEndOfStream();
            // Frames are dropped while paused, but an end-of-stream frame still goes through, so
            // the stream can end during a pause.
            if (encoder == null || stopped || (paused && !eos)) {
                return;
            }
            ByteBuffer data = frame.buffer;
            // A buffer larger than the codec's input buffer is split: each pass copies as much as
            // fits and moves data's position on, so 8192 bytes into 4096-byte input buffers take
            // two passes with the same timeUs.
            while (data != null && data.hasRemaining() && !stopped) {
                int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                // No input buffer came free within the timeout: output is drained so the codec can
                // free one, then the loop tries again.
                if (index < 0) {
                    drain();
                    continue;
                }
                ByteBuffer in = encoder.getInputBuffer(index);
                in.clear();
                int size = Math.min(in.remaining(), data.remaining());
                // A duplicate with a shorter limit copies just size bytes and leaves data's own
                // limit as it was.
                ByteBuffer slice = data.duplicate();
                slice.limit(data.position() + size);
                in.put(slice);
                data.position(data.position() + size);
                encoder.queueInputBuffer(index, 0, size, frame.timeUs, 0);
            }
            if (eos) {
                queueEndOfStream(frame.timeUs);
            }
            drain();
        } catch (Exception e) {
            reportError(e);
        } finally {
            // Runs on every path, the early returns and errors included, so the caller must not
            // touch the frame after this call.
            frame.release();
        }
    }

    /**
     * Up to 100 input dequeues of 10 ms each, about 1 s, draining output between tries so the
     * codec can free an input buffer; if none frees, nothing is queued and endOfStream stays
     * false.
     */
    private void queueEndOfStream(long timeUs) {
        for (int tries = 0; tries < 100 && encoder != null; tries++) {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                // Negative times are raised to 0.
                encoder.queueInputBuffer(index, 0, 0, Math.max(timeUs, 0), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                endOfStream = true;
                return;
            }
            drainFrame();
        }
    }

    /**
     * Capture hook for buffer-mode subclasses: each captured frame goes to writeFrame.
     */
    protected void onFrame(FrameBuffer frame) {
        writeFrame(frame);
    }

    /**
     * A capture failure reaches onError but leaves the encoder running.
     */
    protected void onCaptureError(Exception e) {
        reportError(e);
    }

    /** Called after each buffer written; surface-fed encoders drain in drainFrame instead. */
    protected void drain() {
        drainFrame();
    }

    /**
     * Hands on every encoded sample the codec has ready, without waiting.
     */
    protected void drainFrame() {
        // Holding drainInfo keeps release() from nulling the codec while the loop runs.
        synchronized (drainInfo) {
            if (encoder == null) {
                return;
            }
            try {
                drainOutput(0);
            } catch (IllegalStateException e) {
                // Once finish has set stopped, a codec state error is expected and is not
                // reported.
                if (!stopped) {
                    reportError(e);
                }
            }
        }
    }

    /** True once the end of stream came out. */
    private boolean drainOutput(long timeoutUs) {
        // Loops until the codec has no output within timeoutUs or gives the end of stream; a
        // format change or a sample goes round again.
        while (true) {
            int index = encoder.dequeueOutputBuffer(drainInfo, timeoutUs);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format is kept in the format field and posted before any later
                // sample, so the receiver gets onFormatAdded before the first onData.
                format = encoder.getOutputFormat();
                final MediaFormat out = format;
                post(new Runnable() {
                    @Override
                    public void run() {
                        MediaEncoderCallback cb = callback;
                        if (cb != null) {
                            cb.onFormatAdded(MediaEncoder.this, isAudio(), out);
                        }
                    }
                });
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                boolean eos = (drainInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Codec config buffers and empty buffers are not handed on, but every buffer is
                // still given back to the codec.
                if ((drainInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && drainInfo.size > 0 && data != null) {
                    onWriteBuffer(index, data, drainInfo);
                }
                // Safe to give back at once, since onWriteBuffer has already copied the bytes.
                encoder.releaseOutputBuffer(index, false);
                if (eos) {
                    endOfStream = true;
                    outputEnded = true;
                    return true;
                }
            }
        }
    }

    /**
     * Waits up to 10 ms per dequeue until the end-of-stream sample comes out or EOS_WAIT_MS has
     * passed; on timeout it only logs, and stop() goes on to release.
     */
    private void drainUntilEndOfStream() {
        if (outputEnded) {
            return;
        }
        long deadline = System.currentTimeMillis() + EOS_WAIT_MS;
        // drainInfo is held for the whole wait, so other drains and release() wait until it ends.
        synchronized (drainInfo) {
            while (encoder != null && System.currentTimeMillis() < deadline) {
                if (drainOutput(TIMEOUT_US)) {
                    return;
                }
            }
        }
        log("no end of stream from the codec");
    }

    /**
     * Copies one encoded sample and hands it to the callback.
     */
    protected void onWriteBuffer(int index, ByteBuffer data, MediaCodec.BufferInfo info) {
        final MediaEncoderCallback cb = callback;
        if (cb == null) {
            return;
        }
        // The codec's buffer goes back to it right after this returns, so the sample is copied
        // into a new direct buffer that the receiver can keep.
        ByteBuffer copy = ByteBuffer.allocateDirect(info.size);
        ByteBuffer src = data.duplicate();
        src.position(info.offset);
        src.limit(info.offset + info.size);
        copy.put(src);
        copy.flip();
        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
        // The copy starts at 0, so the offset is reset while size, time and flags carry over; a
        // sample at offset 16 of size 1000 becomes bytes 0 to 999 of copy.
        copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        final FrameBuffer frame = new FrameBuffer(null, copy, copyInfo);
        post(new Runnable() {
            @Override
            public void run() {
                // With a Handler this runs later, which is why only the copy and its own info are
                // captured.
                cb.onData(MediaEncoder.this, isAudio(), frame);
            }
        });
    }

    protected void reportError(final Exception e) {
        Logger.e(getClass().getSimpleName(), "encoder error: " + e);
        post(new Runnable() {
            @Override
            public void run() {
                MediaEncoderCallback cb = callback;
                if (cb != null) {
                    cb.onError(MediaEncoder.this, isAudio(), e);
                }
            }
        });
    }

    /**
     * Without a handler the runnable runs on the calling thread, inside whatever locks that thread
     * holds, such as drainInfo during a drain.
     */
    private void post(Runnable r) {
        Handler handler = callbackHandler;
        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Sends one integer codec parameter; with no codec it does nothing, and a codec state error is
     * only logged.
     */
    public void setParameter(String key, int value) {
        if (encoder != null) {
            Bundle params = new Bundle();
            params.putInt(key, value);
            try {
                encoder.setParameters(params);
            } catch (IllegalStateException e) {
                log("setParameter " + key + ": " + e);
            }
        }
    }

    /**
     * Ends the codec's input; true once the end is signalled.
     */
    protected boolean signalEndOfStream() {
        if (!endOfStream) {
            // The end is stamped with the current monotonic time in microseconds.
            queueEndOfStream(System.nanoTime() / 1000L);
        }
        return true;
    }

    /** Stops the codec and frees it. */
    protected void release() {
        CodecWrapper codec;
        // Taken while drainInfo is held, so no drain loop is running when the codec is nulled;
        // stopping and releasing it happen outside.
        synchronized (drainInfo) {
            codec = encoder;
            encoder = null;
        }
        if (codec != null) {
            try {
                // A failing stop is only logged, so the codec is still released.
                codec.stop();
            } catch (Exception e) {
                log("codec stop: " + e);
            }
            codec.release();
        }
        // onRelease runs even when there was no codec.
        onRelease();
    }

    protected void onRelease() {
    }

    protected void startCapture() {
    }

    protected void stopCapture() {
    }

    protected void pauseCapture() {
    }

    protected void resumeCapture() {
    }

    /** Drops frames the capture holds but has not encoded (on pause). */
    protected void flushFrames() {
    }

    /** Lets the capture hand over its last frame before the end of stream. */
    protected void drainEncoder() {
    }

    /** Hands the codec's input format to the capture, e.g. for its buffer size. */
    protected void setMaxInputSize(MediaFormat inputFormat) {
    }

    /** Replaces the input with silence (mic off). */
    protected void enableRawCopy() {
    }

    protected void disableRawCopy() {
    }

    /**
     * false turns raw copy on and true turns it off; both hooks do nothing in this class.
     */
    public void setMicEnabled(boolean enabled) {
        if (enabled) {
            disableRawCopy();
        } else {
            enableRawCopy();
        }
    }

    protected boolean usesOpenGl() {
        return false;
    }

    public void setOrientation(int orientation) {
    }

    /**
     * Passed with every event as isAudio; false unless a subclass says otherwise.
     */
    public boolean isAudio() {
        return false;
    }

    /**
     * Buffer mode, with input through writeFrame, is the default.
     */
    public boolean isBufferMode() {
        return true;
    }

    /**
     * -1 means the value does not apply to this encoder; the same holds for the getters below.
     */
    public int getWidth() {
        return -1;
    }

    public int getHeight() {
        return -1;
    }

    public int getFrameRate() {
        return -1;
    }

    public int getSampleRate() {
        return -1;
    }

    public int getChannelCount() {
        return -1;
    }

    protected void log(String msg) {
        Logger.d(getClass().getSimpleName(), msg);
    }
}
