/*
 * Runs a MediaExtractor and a codec together on a private thread. Each loop turn waits while
 * paused, then, under codecLock, feeds at most one sample and takes at most one output event; it
 * hands that event to the callback after leaving the lock. codecLock guards the codec, the
 * extractor and the held frame, so seek, flush, reconfigure and frame returns from other threads
 * never interleave with a decode step. stateLock carries the paused and running wake-ups.
 * Subclasses choose the track and build the codec.
 */
package com.dorvito.screen.recorder.media.decoder.engine;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.util.BufferCallback;
import com.dorvito.screen.recorder.media.util.CodecWrapper;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Decodes one track of a file on its own thread. setDataSource opens the file and picks the track,
 * prepare() creates the codec, start() decodes the range given by setRange. Each decoded frame
 * goes to the callback (onFrameDecoded) and stays with the codec until the receiver renders or
 * releases it. After a seek, frames are decoded one at a time: the first frame at the target is
 * delivered, and renderFrame() asks for the next one.
 */
public abstract class DecodeEngine implements Runnable, BufferCallback {

    /**
     * Decoder events. isVideo tells a video decoder from an audio one.
     */
    public interface Callback {
        default void onStarted(DecodeEngine engine, boolean isVideo) {
        }

        default void onStopped(DecodeEngine engine, boolean isVideo) {
        }

        default void onError(DecodeEngine engine, boolean isVideo, Exception e) {
        }

        /** The track's format, when decoding starts. */
        default void onFormatChanged(DecodeEngine engine, boolean isVideo, MediaFormat format) {
        }

        default void onOutputFormatChanged(DecodeEngine engine, boolean isVideo, MediaFormat format) {
        }

        /**
         * A decoded frame; a frame flagged end of stream carries no picture. The receiver calls
         * render(true/false) or release() on it.
         */
        default void onFrameDecoded(DecodeEngine engine, boolean isVideo, FrameBuffer frame) {
            // The default hands the buffer straight back, so a receiver that ignores frames does
            // not leave the codec without output buffers.
            frame.release();
        }

        /** The range ended at a sync frame, the point where the source can be copied as is. */
        default void onKeyFrameFound(DecodeEngine engine, boolean isVideo) {
        }

        default void onEndOfStream(DecodeEngine engine, boolean isVideo) {
        }
    }

    /**
     * Each dequeue waits up to 10 ms, so the loop rechecks running and paused regularly even when
     * the codec is idle.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * codecLock guards codec, extractor, heldFrame and seek state; stateLock only pairs with
     * paused and running for wait and notify.
     */
    private final Object codecLock = new Object();
    private final Object stateLock = new Object();
    private MediaExtractor extractor;
    private MediaFormat trackFormat;
    private CodecWrapper codec;
    private volatile Callback callback;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean released;
    /**
     * True once end of stream has been queued; no more samples are read until seek() or
     * reconfigure() resets it.
     */
    private boolean inputDone;
    private volatile boolean draining;
    /**
     * Set when input stopped at an existing sync sample, meaning the range end lands on a key
     * frame.
     */
    private boolean endedAtKeyFrame;
    private boolean started;
    /**
     * -1 means no range was set; start() only seeks when the start is above zero.
     */
    private long rangeStartUs = -1;
    private long rangeEndUs = -1;
    private boolean dropBeforeStart;
    /**
     * Frames with a presentation time below this go back to the codec undelivered; -1 turns
     * dropping off.
     */
    private long dropBeforeUs = -1;
    /**
     * Once seek() has run, every delivered frame pauses the thread until renderFrame(); nothing
     * here clears it.
     */
    private boolean singleFrame;
    private boolean frameRendering;
    /**
     * Presentation times of sync samples fed in, used to flag matching outputs as key frames; each
     * entry is removed when its frame comes out.
     */
    private final Set<Long> syncTimes = new HashSet<>();
    /**
     * Reused on every dequeue; delivered frames get their own copy.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * The last frame handed out that the receiver has not yet rendered or released.
     */
    private FrameBuffer heldFrame;

    public boolean setDataSource(String path) {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
        } catch (Exception e) {
            log("setDataSource " + path + ": " + e);
            return false;
        }
        return selectTrack();
    }

    public boolean setDataSource(FileDescriptor fd) {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fd);
        } catch (Exception e) {
            log("setDataSource fd: " + e);
            return false;
        }
        return selectTrack();
    }

    private boolean selectTrack() {
        // Video is tried first; audio is tried only if no video track was chosen.
        trackFormat = selectVideoTrack(extractor);
        if (trackFormat == null) {
            trackFormat = selectAudioTrack(extractor);
        }
        return trackFormat != null;
    }

    /** Selects the video track to decode on the extractor and returns its format, or null. */
    protected MediaFormat selectVideoTrack(MediaExtractor extractor) {
        return null;
    }

    /** Selects the audio track to decode on the extractor and returns its format, or null. */
    protected MediaFormat selectAudioTrack(MediaExtractor extractor) {
        return null;
    }

    /** Creates, configures and starts the codec for format, or returns null. */
    protected abstract CodecWrapper createDecoder(MediaFormat format);

    /** True when decoded frames go to a Surface rather than into readable buffers. */
    protected boolean shouldUseSurface() {
        return false;
    }

    protected boolean isVideo() {
        String mime = trackFormat != null ? trackFormat.getString(MediaFormat.KEY_MIME) : null;
        return mime != null && mime.startsWith("video/");
    }

    /** The format of the selected track. */
    public MediaFormat getFormat() {
        return trackFormat;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * With rendering on, a frame the receiver left untouched is rendered after onFrameDecoded.
     */
    public void setFrameRendering(boolean rendering) {
        this.frameRendering = rendering;
    }

    public void setRange(long startUs, long endUs) {
        setRange(startUs, endUs, false);
    }

    /**
     * Decodes from the sync frame at or before startUs to endUs (no end when 0 or less); with
     * dropBeforeStart the frames before startUs are not delivered.
     */
    public void setRange(long startUs, long endUs, boolean dropBeforeStart) {
        rangeStartUs = startUs;
        rangeEndUs = endUs;
        this.dropBeforeStart = dropBeforeStart;
    }

    public boolean prepare() {
        // A released engine cannot be prepared again.
        if (trackFormat == null || released) {
            return false;
        }
        synchronized (codecLock) {
            codec = createDecoder(trackFormat);
        }
        return codec != null;
    }

    /**
     * Creates the codec again, e.g. after the output surface changed.
     */
    public boolean reconfigure() {
        synchronized (codecLock) {
            // The held frame's index belongs to the old codec and must go back before that codec
            // stops.
            releaseHeldFrame();
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
            codec = createDecoder(trackFormat);
            inputDone = false;
            draining = false;
            if (extractor != null) {
                // Resumes at a pending drop target, else at the extractor's next sample, else at
                // the range start. For example, past the last sample with rangeStartUs 5000000 it
                // goes back to 5 s; with no range set, max(-1, 0) gives 0.
                long targetUs = dropBeforeUs >= 0 ? dropBeforeUs : extractor.getSampleTime();
                if (targetUs < 0) {
                    targetUs = Math.max(rangeStartUs, 0);
                }
                // Seeking to the previous sync sample gives the new codec a key frame to start
                // from.
                extractor.seekTo(targetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
        }
        return codec != null;
    }

    /**
     * Starts the decoding thread, or lets a paused one go on.
     */
    public void start() {
        synchronized (stateLock) {
            if (codec == null || released) {
                return;
            }
            // Only the first call creates the thread; later calls just clear paused and wake it.
            if (!started) {
                started = true;
                running = true;
                synchronized (codecLock) {
                    // Skipped after seek(), which has already positioned the extractor. For
                    // example, setRange(3000000, 8000000, true) seeks to the sync sample at or
                    // before 3 s, say 2 s. Frames from 2 s up to 3 s are decoded but dropped, and
                    // input ends at the first sample at or after 8 s.
                    if (!singleFrame && rangeStartUs > 0) {
                        extractor.seekTo(rangeStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        dropBeforeUs = dropBeforeStart ? rangeStartUs : -1;
                    }
                }
                thread = new Thread(this, getClass().getSimpleName());
                thread.start();
            }
            paused = false;
            stateLock.notifyAll();
        }
    }

    public void pause() {
        synchronized (stateLock) {
            // The thread notices this only at the top of its next turn, so a step already under
            // way still completes and may deliver one more frame.
            paused = true;
        }
    }

    /** Asks for the next frame after a seek. */
    public void renderFrame() {
        synchronized (stateLock) {
            // In single-frame mode the next delivered frame sets paused again, so each call yields
            // one frame.
            paused = false;
            stateLock.notifyAll();
        }
    }

    /**
     * Moves to timeUs: frames are then delivered one at a time, the first at timeUs (or, relaxed,
     * the sync frame before it). With seek false the decoder goes on from where it is.
     */
    public void seek(long timeUs, long endUs, boolean relaxed, boolean seek) {
        synchronized (codecLock) {
            // The thread is not woken here; start() or renderFrame() does that.
            singleFrame = true;
            rangeEndUs = endUs;
            if (extractor == null) {
                return;
            }
            if (seek) {
                releaseHeldFrame();
                extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                // Clearing inputDone lets decoding continue even after the previous range reached
                // its end.
                inputDone = false;
                draining = false;
                long syncTime = extractor.getSampleTime();
                // With a sync sample at 4 s and timeUs 5.2 s, relaxed delivers the 4 s frame
                // first, while strict drops frames until 5.2 s.
                dropBeforeUs = relaxed && syncTime >= 0 ? syncTime : timeUs;
            } else {
                // Without moving, relaxed delivers the very next frame and strict skips forward to
                // timeUs.
                dropBeforeUs = relaxed ? -1 : timeUs;
            }
        }
    }

    public void seek(long timeUs, long endUs, boolean relaxed) {
        seek(timeUs, endUs, relaxed, true);
    }

    public void flush() {
        synchronized (codecLock) {
            // Released first because a flush makes every output index the receiver might hold
            // invalid.
            releaseHeldFrame();
            if (codec != null) {
                try {
                    codec.flush();
                } catch (IllegalStateException e) {
                    log("flush: " + e);
                }
            }
        }
    }

    public boolean isDecoding() {
        return running && !released;
    }

    /** True once the input is finished and the last frames are coming out. */
    public boolean isDraining() {
        return draining;
    }

    /** Releases the last delivered frame if the receiver has not. */
    public void releaseOutputBuffer() {
        synchronized (codecLock) {
            releaseHeldFrame();
        }
    }

    public void stop() {
        synchronized (stateLock) {
            running = false;
            stateLock.notifyAll();
        }
        Thread t = thread;
        // Not joined from the decode thread itself, for example when a callback calls stop();
        // otherwise waits at most one second.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public void release() {
        stop();
        synchronized (codecLock) {
            // Set before the codec goes, so prepare() and start() refuse afterwards and
            // isDecoding() turns false.
            released = true;
            releaseHeldFrame();
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
                codec = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
    }

    @Override
    public void onBufferReleased(FrameBuffer frame, boolean error) {
        // A frame released without render() is dropped.
    }

    @Override
    public void run() {
        Callback cb = callback;
        if (cb != null) {
            // The track format is reported before any output, from the decode thread.
            cb.onStarted(this, isVideo());
            cb.onFormatChanged(this, isVideo(), trackFormat);
        }
        try {
            while (running) {
                synchronized (stateLock) {
                    // Loops so a spurious wake-up does not end the pause; stop() also wakes it by
                    // notifying stateLock.
                    while (running && paused) {
                        stateLock.wait();
                    }
                }
                if (!running) {
                    break;
                }
                Step step;
                synchronized (codecLock) {
                    // A codec cleared by release() ends the loop.
                    if (codec == null) {
                        break;
                    }
                    feedInput();
                    step = dequeueOutput();
                }
                // Delivered outside codecLock so slow callbacks do not block seek(), flush() or
                // frame returns from other threads.
                if (step != null) {
                    deliver(step);
                }
            }
        } catch (Exception e) {
            // Exceptions thrown after stop() or release() cleared running, such as from a codec
            // torn down mid-step, are not reported as errors.
            if (running) {
                Callback c = callback;
                if (c != null) {
                    c.onError(this, isVideo(), e);
                }
            }
        }
        // onStopped is sent whether the loop ended normally, through stop(), or after an error.
        running = false;
        Callback c = callback;
        if (c != null) {
            c.onStopped(this, isVideo());
        }
    }

    private void feedInput() {
        if (inputDone) {
            return;
        }
        // When no input buffer frees up within the timeout, feeding is skipped for this turn.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer buf = codec.getInputBuffer(index);
        int size = extractor.readSampleData(buf, 0);
        long time = extractor.getSampleTime();
        boolean sync = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        // Ends input at the end of the file (size -1) or at the first sample at or past
        // rangeEndUs. For example, with rangeEndUs 8000000, a sync sample at 8 s ends input and
        // sets endedAtKeyFrame; that sample itself is not decoded.
        if (size < 0 || (rangeEndUs > 0 && time >= rangeEndUs)) {
            endedAtKeyFrame = size >= 0 && sync;
            // getSampleTime() is -1 past the last sample, so the end-of-stream buffer gets time 0
            // there.
            codec.queueInputBuffer(index, 0, 0, Math.max(time, 0), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputDone = true;
            draining = true;
            return;
        }
        if (sync) {
            syncTimes.add(time);
        }
        codec.queueInputBuffer(index, 0, size, time, 0);
        // Advancing only after queuing means a sample is not lost on a turn where no input buffer
        // was free.
        extractor.advance();
    }

    /** One output event taken under the codec lock, handed to the callback outside it. */
    private static class Step {
        MediaFormat format;
        FrameBuffer frame;
        boolean endOfStream;
    }

    private Step dequeueOutput() {
        int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Step s = new Step();
            s.format = codec.getOutputFormat();
            return s;
        }
        // Other negative results, such as try-again-later, produce no event.
        if (index < 0) {
            return null;
        }
        boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // The end-of-stream buffer is never dropped, so the receiver always learns that the stream
        // ended.
        if (!eos && dropBeforeUs >= 0 && info.presentationTimeUs < dropBeforeUs) {
            codec.releaseOutputBuffer(index, false);
            return null;
        }
        ByteBuffer data = shouldUseSurface() ? null : codec.getOutputBuffer(index);
        // A copy is needed because info is overwritten on the next dequeue while the receiver may
        // still hold this frame.
        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
        int flags = info.flags;
        // Flags a frame as a key frame when its time matches a sync sample fed earlier; removing
        // the entry keeps the set from growing.
        if (syncTimes.remove(info.presentationTimeUs)) {
            flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }
        // Size 0 on the end-of-stream buffer matches the rule that it carries no picture.
        copy.set(info.offset, eos ? 0 : info.size, info.presentationTimeUs, flags);
        Step s = new Step();
        s.frame = new Frame(data, copy, index);
        s.endOfStream = eos;
        heldFrame = s.frame;
        // Clearing dropBeforeUs after the first frame that passes the target keeps later frames
        // from being filtered.
        if (singleFrame && !eos) {
            // deliver one frame, then wait for renderFrame() or a new seek
            dropBeforeUs = -1;
            paused = true;
        }
        return s;
    }

    private void deliver(Step step) {
        Callback cb = callback;
        if (step.format != null) {
            if (cb != null) {
                // A format change carries no frame and ends the step here.
                cb.onOutputFormatChanged(this, isVideo(), step.format);
            }
            return;
        }
        if (cb != null) {
            cb.onFrameDecoded(this, isVideo(), step.frame);
        } else {
            // Without a callback the frame goes straight back; the render below then does nothing,
            // because the frame is already done.
            step.frame.release();
        }
        if (frameRendering) {
            // render(true) has no effect when the receiver already rendered or released the frame,
            // so only untouched frames are shown.
            step.frame.render(true);
        }
        if (step.endOfStream) {
            // The end-of-stream buffer is always handed back here, even if the receiver kept it.
            step.frame.release();
            if (cb != null) {
                if (endedAtKeyFrame) {
                    // onKeyFrameFound always comes before onEndOfStream.
                    cb.onKeyFrameFound(this, isVideo());
                }
                cb.onEndOfStream(this, isVideo());
            }
            synchronized (stateLock) {
                // Pausing keeps the loop from spinning on a codec with no more output; a seek
                // followed by renderFrame() or start() resumes it.
                paused = true;
            }
        }
    }

    private void releaseHeldFrame() {
        if (heldFrame != null) {
            // render(false) gives the buffer back without showing it.
            heldFrame.render(false);
            heldFrame = null;
        }
    }

    /**
     * A decoded frame still owned by the codec: render() or release() gives it back.
     */
    private class Frame extends FrameBuffer {
        private final int index;
        private boolean done;

        Frame(ByteBuffer data, MediaCodec.BufferInfo info, int index) {
            super(DecodeEngine.this, data, info);
            this.index = index;
        }

        @Override
        public void render(boolean render) {
            synchronized (codecLock) {
                // The done flag turns repeat calls into no-ops, because a returned index may
                // already belong to a newer frame.
                if (done) {
                    return;
                }
                done = true;
                // Clearing heldFrame keeps releaseHeldFrame() from touching this frame again.
                if (heldFrame == this) {
                    heldFrame = null;
                }
                if (codec != null) {
                    try {
                        codec.releaseOutputBuffer(index, render);
                    } catch (IllegalStateException e) {
                        // the codec was flushed or stopped since
                    }
                }
            }
        }

        @Override
        public void release() {
            render(false);
            super.release();
        }
    }

    protected void log(String msg) {
        Logger.d(getClass().getSimpleName(), msg);
    }
}
