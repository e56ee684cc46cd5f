/*
 * Pulls encoded samples from the first audio or video track of a media file and hands them one at
 * a time to an ExtractorListener. prepare() opens the file, picks the track and builds the buffer
 * pool. seekTo() positions the extractor and sets an optional end time. start() spawns the reading
 * thread that executes run(). Shared state is guarded by the object's monitor: the reader takes
 * buffers from freeBuffers under the lock, and consumers return them through onBufferReleased,
 * which wakes it.
 */
package com.dorvito.screen.recorder.media.pipeline;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.util.BufferCallback;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.MediaFormatUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one audio or video track from path on its own thread into a pool of three reusable
 * buffers. Reading pauses until consumers hand buffers back through onBufferReleased.
 */
public class MediaExtractorWrapper implements BufferCallback, Runnable {
    private boolean running;
    private boolean prepared;
    private String path;
    private boolean audio;
    private MediaExtractor extractor;
    /**
     * Pool of buffers the reader may fill. When it is empty, every buffer is held by a consumer
     * and reading waits.
     */
    private final List<FrameBuffer> freeBuffers = new ArrayList<>(3);

    /**
     * Only records settings and creates the extractor; no file access happens until prepare().
     * seekTarget and endTime start at -1, so no end limit applies until seekTo() sets one.
     */
    public MediaExtractorWrapper(String path, boolean isAudio) {
        running = false;
        prepared = false;
        seekTarget = -1L;
        endTime = -1L;
        extracting = false;
        this.path = path;
        audio = isAudio;
        extractor = new MediaExtractor();
    }

    @Override
    public synchronized void onBufferReleased(FrameBuffer capture, boolean runWatcher) {
        capture.buffer.clear();
        freeBuffers.add(capture);
        notifyAll();
    }

    /**
     * Opens path, selects the first track whose mime starts with audio/ or video/ and returns its
     * format. Returns null if no such track exists or setDataSource throws IOException. Must
     * succeed before seekTo() or start(), and is refused while the reader runs.
     */
    public synchronized MediaFormat prepare() {
        if (running) {
            throw new IllegalStateException("MediaExtractorWrapper is working");
        } else if (extractor == null) {
            throw new IllegalStateException("MediaExtractorWrapper has been released");
        } else {
            try {
                String prefix = audio ? "audio/" : "video/";
                extractor.setDataSource(path);
                int n = extractor.getTrackCount();

                for (int i = 0; i < n; ++i) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    if (format.getString("mime").startsWith(prefix)) {
                        Logger.debug("mewer", "prepare format:" + format);
                        // Discards any old pool so a repeated prepare() does not grow it beyond
                        // three buffers.
                        freeBuffers.clear();

                        for (int b = 0; b < 3; ++b) {
                            // Each buffer is direct and sized from the track's max-input-size,
                            // with 1024 passed as the fallback. Each FrameBuffer gets this wrapper
                            // as its release callback.
                            freeBuffers.add(new FrameBuffer(this,
                                    ByteBuffer.allocateDirect(MediaFormatUtils.getInteger(format, "max-input-size", 1024)),
                                    new MediaCodec.BufferInfo()));
                        }
                        extractor.selectTrack(i);
                        // Re-applies the seek target and mode stored by seekTo(); on a first
                        // prepare these still hold their initial values.
                        extractor.seekTo(seekTarget, seekMode);
                        prepared = true;
                        return format;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private int seekMode;
    private long seekTarget;
    private long endTime;

    public synchronized long seekTo(long timeUs, long endTimeUs, int mode) {
        if (!prepared) {
            throw new IllegalStateException("MediaExtractorWrapper has not been prepared");
        } else if (extractor == null) {
            throw new IllegalStateException("MediaExtractorWrapper has been released");
        } else {
            // Any mode other than the three sync modes falls back to SEEK_TO_CLOSEST_SYNC.
            if (!(mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC || mode == MediaExtractor.SEEK_TO_NEXT_SYNC || mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC)) {
                mode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
            }
            // Negative start times are stored as 0 for the re-seek in prepare(). An endTimeUs of 0
            // or less disables the end limit in run().
            seekTarget = Math.max(timeUs, 0L);
            endTime = endTimeUs;
            seekMode = mode;
            extractor.seekTo(timeUs, mode);
            // Example: a video seek to 2,000,000 us with PREVIOUS_SYNC that lands at 2,400,000
            // retries with NEXT_SYNC, then CLOSEST_SYNC, then PREVIOUS_SYNC once more. Whatever
            // position remains is kept, even if it is still past the target.
            if (seekMode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC && !audio) {
                // Retry with other seek modes while the video sample still lands past the target
                if (extractor.getSampleTime() > timeUs) {
                    extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                }
                if (extractor.getSampleTime() > timeUs) {
                    extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                if (extractor.getSampleTime() > timeUs) {
                    extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
            }
            // Returns the time of the sample the extractor now sits on, which MediaExtractor
            // reports as -1 when no sample is left.
            return extractor.getSampleTime();
        }
    }

    /**
     * Needs a successful prepare(). A second call while running only logs a warning.
     */
    public synchronized void start() {
        if (!prepared) {
            throw new IllegalStateException("MediaExtractorWrapper has not been prepared");
        } else if (extractor == null) {
            throw new IllegalStateException("MediaExtractorWrapper has been released");
        } else if (running) {
            Logger.warn("mewer", "MediaExtractorWrapper is working");
        } else {
            extracting = true;
            running = true;
            (new Thread(this, "ExtractTask")).start();
        }
    }

    private boolean extracting;

    /**
     * Clearing running makes the reader leave its loop at its next check and release the extractor
     * itself. The extractor is released here directly only when prepare() has not succeeded or
     * start() was never called.
     */
    public synchronized void stop() {
        if (!prepared || !extracting) {
            releaseExtractor();
        }
        running = false;
    }

    private ExtractorListener listener;

    public void setListener(MediaExtractorWrapper.ExtractorListener listener) {
        this.listener = listener;
    }

    /**
     * Reader loop: takes a free buffer, fills it with the next sample under the lock, then passes
     * it to the listener outside the lock. It ends on end of stream, on reaching endTime, on
     * stop() or on interruption, and in those cases then releases the extractor and calls
     * onEndOfStream.
     */
    @Override
    public void run() {
        if (listener != null) {
            listener.onStarted(this, audio);
        }
        try {
            while (running) {
                FrameBuffer frame = null;
                synchronized (this) {
                    while (running && freeBuffers.isEmpty()) {
                        // Polls every 10 ms as well as being woken by onBufferReleased, so a
                        // cleared running flag is seen even when no buffer comes back.
                        wait(10L);
                    }
                    if (!freeBuffers.isEmpty()) {
                        frame = freeBuffers.remove(0);
                    }
                    if (frame == null || !running) {
                        break;
                    }
                    int capacity;
                    try {
                        // Returns the number of bytes written, or -1 once the track has no more
                        // samples.
                        capacity = extractor.readSampleData(frame.buffer, 0);
                    } catch (IllegalArgumentException e) {
                        // The sample does not fit the buffer; treated as end of stream.
                        e.printStackTrace();
                        capacity = -1;
                    }
                    long ts = extractor.getSampleTime();
                    // Example: with endTime 5,000,000 us, a sample stamped 5,000,000 is treated as
                    // end of stream and is not delivered.
                    if (endTime > 0L && ts >= endTime) {
                        capacity = 0;
                    }
                    if (capacity <= 0) {
                        Logger.debug("mewer", (audio ? "audio" : "video") + " saw eos.");
                        break;
                    }
                    frame.timeUs = ts;
                    // Keeps only the extractor's sync-sample bit and maps it to 1, the codec
                    // key-frame flag value; other sample flags are dropped.
                    int flags = (extractor.getSampleFlags() & 1) != 0 ? 1 : 0;
                    frame.info.set(0, capacity, ts, flags);
                    // Advances only after the sample is copied and stamped, so getSampleTime above
                    // refers to the sample just read.
                    extractor.advance();
                }
                // The listener is called outside the lock, so a slow consumer does not block
                // onBufferReleased or stop().
                ExtractorListener extractorListener = listener;
                if (extractorListener != null) {
                    extractorListener.onSampleReady(this, audio, frame);
                }
            }
        } catch (InterruptedException e) {
        }
        releaseExtractor();
        if (listener != null) {
            listener.onEndOfStream(this, audio);
        }
    }

    /**
     * A second call finds extractor null and does nothing beyond clearing running.
     */
    private synchronized void releaseExtractor() {
        running = false;
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /**
     * Callbacks run on the reader thread. A frame given to onSampleReady stays out of the pool
     * until onBufferReleased receives it, so holding all three stalls reading.
     */
    public interface ExtractorListener {
        void onStarted(MediaExtractorWrapper mediaExtractorWrapper, boolean audio);

        void onSampleReady(MediaExtractorWrapper mediaExtractorWrapper, boolean audio, FrameBuffer frameBuffer);

        void onEndOfStream(MediaExtractorWrapper mediaExtractorWrapper, boolean audio);
    }
}
