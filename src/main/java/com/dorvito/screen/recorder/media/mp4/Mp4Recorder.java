/*
 * Records an MP4 through MediaMuxer, either fed by video and audio encoders through
 * encoderCallback or fed samples directly with writeFrame. The muxer starts only once every
 * expected track format has arrived. Encoder samples that arrive earlier are copied into
 * pendingSamples and replayed after the start. Encoder times are rebased to 0 per track, can be
 * shifted by arrival time and the audio offset, and forced upward so each track keeps increasing
 * times. Every end path (stop, cancel, error, size limit) meets in finish(), which runs once,
 * closes or deletes the file and reports to the listener. Width, height and audio settings are
 * saved in SharedPreferences at start and removed when finish runs with no error recorded.
 */
package com.dorvito.screen.recorder.media.mp4;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dorvito.screen.recorder.media.MediaInitializer;
import com.dorvito.screen.recorder.media.encoder.MediaEncoder;
import com.dorvito.screen.recorder.media.util.ExceptionUtil;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes an MP4 file with MediaMuxer. Either it runs a video and an optional audio encoder
 * (setVideoEncoder / setAudioEncoder, then prepare, start, stop) and writes what they encode, or
 * the caller adds the track formats and writes samples itself (addTrack, prepare, start,
 * writeFrame, release). While a recording runs its encoder settings are kept, so a file left
 * broken by a crash can be repaired with them (readVideoParams).
 */
public class Mp4Recorder {
    private static final String TAG = "Mp4Recorder";
    /**
     * Name of the SharedPreferences file holding the saved settings, keyed by output file name.
     */
    private static final String PARAMS_PREFS = "mp4_recorder_params";
    /** Files on FAT volumes end at 4 GB; the recording stops a little before. */
    private static final long MAX_FILE_BYTES = 4000L * 1024 * 1024;

    /**
     * Recorder events, from the encoder threads or the caller's.
     */
    public interface Listener {
        default void onPrepared() {
        }

        default void onStarted() {
        }

        /** The output was cancelled and deleted. */
        default void onStopped() {
        }

        default void onPaused() {
        }

        default void onResumed() {
        }

        /** A sample of the video (or audio) track was written up to timeUs. */
        default void onProgress(long timeUs, boolean isVideo) {
        }

        default void onEndOfStream() {
        }

        /** The file is complete (exception null) or failed; path is null when no file is left. */
        default void onFinished(String path, long durationMs, Exception exception) {
        }
    }

    private final Listener listener;
    private String outputPath;
    private MediaEncoder videoEncoder;
    private MediaEncoder audioEncoder;
    /**
     * formats and formatIsVideo are parallel lists filled by addTrack; start() adds them to the
     * muxer in the same order.
     */
    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<Boolean> formatIsVideo = new ArrayList<>();
    private MediaMuxer muxer;
    /**
     * Muxer track indexes; -1 until the track is added, and write() drops samples for a track
     * still at -1.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * Count of encoders that prepared; the muxer starts when this many tracks are added, and
     * finish runs when this many encoders have stopped.
     */
    private int expectedTracks;
    private int stoppedEncoders;
    private boolean muxerStarted;
    private boolean running;
    private boolean paused;
    private boolean finished;
    private boolean cancelled;
    private Exception error;
    private int offsetMs;
    private boolean previewEnabled;
    private boolean realTime;
    private boolean cursorVisible;
    private long bytesWritten;
    /**
     * Index 0 is the video track and 1 the audio track in these arrays; -1 means no sample yet.
     */
    private final long[] firstPts = {-1, -1};
    private final long[] firstArrivalUs = {-1, -1};
    private final long[] lastPts = {-1, -1};
    /**
     * Earliest first-sample arrival over both tracks, in microseconds of System.nanoTime; the
     * real-time shift is measured from it.
     */
    private long baseArrivalUs = -1;
    /**
     * Each entry is {isVideo, a copy of the sample data, its BufferInfo, arrival time in
     * microseconds}.
     */
    private final List<Object[]> pendingSamples = new ArrayList<>();

    public Mp4Recorder(Listener listener) {
        this.listener = listener;
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public void setVideoEncoder(MediaEncoder encoder) {
        this.videoEncoder = encoder;
    }

    public void setAudioEncoder(MediaEncoder encoder) {
        this.audioEncoder = encoder;
    }

    /** Whether frames are also shown while recording; kept for the encoders that offer it. */
    public void setPreviewEnabled(boolean enabled) {
        this.previewEnabled = enabled;
    }

    /**
     * With real time on, each track's times are placed by when its first sample arrived, so
     * tracks from different clocks stay in step; off, the encoders' times are used as they are.
     */
    public void setRealTime(boolean realTime) {
        this.realTime = realTime;
    }

    public void setCursorVisible(boolean visible) {
        this.cursorVisible = visible;
    }

    /** Shifts the audio track by offsetMs against the video. */
    public synchronized void setOffset(int offsetMs) {
        this.offsetMs = offsetMs;
    }

    public void setMicEnabled(boolean enabled) {
        if (audioEncoder != null) {
            audioEncoder.setMicEnabled(enabled);
        }
    }

    /** Adds a track for samples written with writeFrame. */
    public synchronized void addTrack(MediaFormat format) {
        // A track counts as video only when its MIME type starts with "video/"; anything else,
        // including no MIME, becomes the audio track.
        String mime = format.getString(MediaFormat.KEY_MIME);
        formats.add(format);
        formatIsVideo.add(mime != null && mime.startsWith("video/"));
    }

    /**
     * Prepares the encoders (if any) and creates the output file. False when either fails.
     */
    public boolean prepare() {
        try {
            synchronized (this) {
                if (outputPath == null) {
                    return false;
                }
                // Missing parent directories are made first, because MediaMuxer opens the output
                // path at once.
                File parent = new File(outputPath).getAbsoluteFile().getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            if (videoEncoder != null || audioEncoder != null) {
                // Each encoder that prepares adds one expected track; if one fails the muxer is
                // released and prepare returns false.
                expectedTracks = 0;
                for (MediaEncoder encoder : new MediaEncoder[]{videoEncoder, audioEncoder}) {
                    if (encoder == null) {
                        continue;
                    }
                    encoder.setCallback(encoderCallback);
                    if (!encoder.prepare()) {
                        releaseMuxer();
                        return false;
                    }
                    expectedTracks++;
                }
            }
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "prepare failed: " + e);
            releaseMuxer();
            return false;
        }
        // onPrepared is called outside the lock and only on success.
        if (listener != null) {
            listener.onPrepared();
        }
        return true;
    }

    /**
     * Starts the encoders, or with added tracks the file itself.
     */
    public void start() {
        synchronized (this) {
            if (running || muxer == null) {
                return;
            }
            running = true;
            // Without encoders the caller's formats are added and the muxer started here; with
            // encoders this waits for their formats in onTrackFormat.
            if (videoEncoder == null && audioEncoder == null) {
                for (int i = 0; i < formats.size(); i++) {
                    int track = muxer.addTrack(formats.get(i));
                    if (formatIsVideo.get(i)) {
                        videoTrack = track;
                    } else {
                        audioTrack = track;
                    }
                }
                muxer.start();
                muxerStarted = true;
            }
        }
        if (videoEncoder != null) {
            // Settings are saved before the video encoder starts, so they exist even if the
            // process dies during the recording.
            saveParams();
            videoEncoder.start();
        }
        if (audioEncoder != null) {
            audioEncoder.start();
        }
        if (listener != null) {
            listener.onStarted();
        }
    }

    public synchronized boolean isStarted() {
        return muxerStarted;
    }

    /** True while a started recording is paused (RecordEngine.isActive reads it so). */
    public synchronized boolean isRunning() {
        return running && !finished && paused;
    }

    public void pause() {
        synchronized (this) {
            // Only the flag is set under the lock; encoders and the listener are called outside
            // it.
            paused = true;
        }
        if (videoEncoder != null) {
            videoEncoder.pause();
        }
        if (audioEncoder != null) {
            audioEncoder.pause();
        }
        if (listener != null) {
            listener.onPaused();
        }
    }

    public void resume() {
        synchronized (this) {
            paused = false;
        }
        if (videoEncoder != null) {
            videoEncoder.resume();
        }
        if (audioEncoder != null) {
            audioEncoder.resume();
        }
        if (listener != null) {
            listener.onResumed();
        }
    }

    /**
     * Ends the recording: the encoders drain and the file is completed (onFinished).
     */
    public void stop() {
        // With no encoders, stop is the same as release: the file is completed at once.
        if (videoEncoder == null && audioEncoder == null) {
            release();
            return;
        }
        synchronized (this) {
            // If start never ran, the muxer is released and finished set with no listener call and
            // no onFinished.
            if (!running) {
                // Never started (e.g. prepare failed): the caller reports the failure itself.
                finished = true;
                releaseMuxer();
                return;
            }
        }
        // Stopping the encoders only asks them to drain; finish() runs later, when each has
        // reported onStop.
        MediaEncoder v = videoEncoder;
        MediaEncoder a = audioEncoder;
        if (v != null) {
            v.stop();
        }
        if (a != null) {
            a.stop();
        }
    }

    /**
     * Drops the recording: the encoders stop at once, the file is deleted (onStopped).
     */
    public void cancel() {
        synchronized (this) {
            if (finished) {
                return;
            }
            // Setting cancelled before cancelling the encoders makes finish delete the file and
            // report onStopped; a later onCancelled callback then finds finished already set.
            cancelled = true;
        }
        if (videoEncoder != null) {
            videoEncoder.cancel();
        }
        if (audioEncoder != null) {
            audioEncoder.cancel();
        }
        finish();
    }

    /**
     * Completes the file written with writeFrame (or drops it when nothing was started).
     */
    public void release() {
        finish();
    }

    /**
     * Writes one sample of the video or audio track; the frame is released.
     */
    public void writeFrame(boolean isVideo, FrameBuffer frame) {
        try {
            // adjust is false: samples from writeFrame keep their own times and are not buffered
            // before the muxer starts.
            write(isVideo, frame.buffer, frame.info, false);
        } finally {
            frame.release();
        }
    }

    private synchronized void write(boolean isVideo, java.nio.ByteBuffer data, MediaCodec.BufferInfo info, boolean adjust) {
        // Samples after finish, before prepare or with no bytes are dropped.
        if (finished || muxer == null || data == null || info.size <= 0) {
            return;
        }
        if (!muxerStarted) {
            if (adjust) {
                // The encoder's buffer is copied because it is released once onData returns; the
                // copy starts at offset 0 and keeps the time, flags and arrival time.
                java.nio.ByteBuffer copy = java.nio.ByteBuffer.allocateDirect(info.size);
                java.nio.ByteBuffer src = data.duplicate();
                src.position(info.offset);
                src.limit(info.offset + info.size);
                copy.put(src);
                copy.flip();
                MediaCodec.BufferInfo ci = new MediaCodec.BufferInfo();
                ci.set(0, info.size, info.presentationTimeUs, info.flags);
                pendingSamples.add(new Object[]{isVideo, copy, ci, System.nanoTime() / 1000L});
            }
            return;
        }
        // The track may be missing if its format never came; such samples are dropped.
        int track = isVideo ? videoTrack : audioTrack;
        if (track < 0) {
            return;
        }
        // Encoder samples are rebased by adjustPts; caller samples are written with the time they
        // carry.
        long pts = adjust ? adjustPts(isVideo, info.presentationTimeUs, System.nanoTime() / 1000L) : info.presentationTimeUs;
        int t = isVideo ? 0 : 1;
        // Times are forced strictly upward per track: if the last written was 40000 and this one
        // is 40000 or less, it becomes 40001. lastPts starts at -1, so a first time of 0 is kept.
        if (pts <= lastPts[t]) {
            pts = lastPts[t] + 1;
        }
        lastPts[t] = pts;
        MediaCodec.BufferInfo out = new MediaCodec.BufferInfo();
        out.set(info.offset, info.size, pts, info.flags);
        try {
            muxer.writeSampleData(track, data, out);
        } catch (IllegalStateException | IllegalArgumentException e) {
            // A muxer rejection ends the whole recording through fail().
            fail(e);
            return;
        }
        bytesWritten += info.size;
        if (listener != null) {
            listener.onProgress(pts, isVideo);
        }
        // Checked after the write, so the file can pass the limit by one sample before the
        // recording is stopped.
        if (bytesWritten > MAX_FILE_BYTES) {
            fail(new ExceptionUtil.FileTooLargeException("the output reached " + bytesWritten + " bytes"));
        }
    }

    /** Places an encoder time on the file's time line, starting at 0. */
    private long adjustPts(boolean isVideo, long pts, long arrivalUs) {
        int t = isVideo ? 0 : 1;
        // The first sample of a track sets that track's zero point and arrival time, and may move
        // the shared base earlier.
        if (firstPts[t] < 0) {
            firstPts[t] = pts;
            firstArrivalUs[t] = arrivalUs;
            if (baseArrivalUs < 0 || arrivalUs < baseArrivalUs) {
                baseArrivalUs = arrivalUs;
            }
        }
        long out = pts - firstPts[t];
        if (realTime) {
            // Example with real time on: video first arrives at 50,000,000 µs, audio at 50,300,000
            // µs, so every audio time is shifted by 300,000 µs; an audio sample 1,000,000 µs after
            // its first becomes 1,300,000, plus offsetMs*1000 (20 ms gives 1,320,000).
            out += Math.max(0, firstArrivalUs[t] - baseArrivalUs);
        }
        if (!isVideo) {
            out += offsetMs * 1000L;
        }
        // A negative audio offset could push times below 0; they are clamped to 0.
        return Math.max(out, 0);
    }

    private synchronized void onTrackFormat(boolean isVideo, MediaFormat format) {
        if (muxer == null || muxerStarted || finished) {
            return;
        }
        try {
            // Only the first format of each kind is added; a repeated format is ignored.
            if (isVideo && videoTrack < 0) {
                videoTrack = muxer.addTrack(format);
            } else if (!isVideo && audioTrack < 0) {
                audioTrack = muxer.addTrack(format);
            }
            // With video and audio encoders both prepared, expectedTracks is 2, so the muxer waits
            // for the second format before starting.
            int added = (videoTrack >= 0 ? 1 : 0) + (audioTrack >= 0 ? 1 : 0);
            if (added == expectedTracks) {
                muxer.start();
                muxerStarted = true;
                for (Object[] s : pendingSamples) {
                    // This extra adjustPts call records the arrival time the sample had when it
                    // was buffered. Without it the first replayed sample would set the track's
                    // first arrival to the replay time, since write() passes the current time.
                    adjustPts((Boolean) s[0], ((MediaCodec.BufferInfo) s[2]).presentationTimeUs, (Long) s[3]);
                    write((Boolean) s[0], (java.nio.ByteBuffer) s[1], (MediaCodec.BufferInfo) s[2], true);
                }
                pendingSamples.clear();
            }
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    private void fail(final Exception e) {
        Logger.e(TAG, "recording failed: " + e);
        synchronized (this) {
            if (error == null) {
                error = e;
            }
        }
        // Stopping runs on its own thread, so it waits for the recorder's lock and starts only
        // after the failing write or onTrackFormat returns. finish() afterwards covers the case
        // where no encoder reports onStop.
        new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
                finish();
            }
        }, "Mp4RecorderStop").start();
    }

    private synchronized void onEncoderStopped() {
        stoppedEncoders++;
        // finish runs once the number of stopped or cancelled encoders reaches the number that
        // prepared.
        if (stoppedEncoders >= expectedTracks) {
            finish();
        }
    }

    private void finish() {
        String path;
        long durationMs;
        Exception reason;
        boolean wasCancelled;
        synchronized (this) {
            // finished guards against the several paths (encoder stops, cancel, fail's thread,
            // release) that can all reach finish; only the first one acts.
            if (finished) {
                return;
            }
            finished = true;
            running = false;
            // Duration is the larger last track time in milliseconds: lastPts of 5,000,000 µs
            // gives 5000. With no samples, -1 / 1000 gives 0.
            durationMs = Math.max(lastPts[0], lastPts[1]) / 1000L;
            reason = error;
            wasCancelled = cancelled;
            // A file counts as written only if the muxer started and at least one sample was
            // written.
            boolean written = muxerStarted && bytesWritten > 0;
            try {
                if (muxer != null && muxerStarted) {
                    muxer.stop();
                }
            } catch (RuntimeException e) {
                // A muxer.stop failure becomes the reported error only if nothing failed earlier
                // and the recording wasn't cancelled.
                if (reason == null && !wasCancelled) {
                    reason = e;
                }
            }
            releaseMuxer();
            path = outputPath;
            // Cancelled or empty output is deleted and reported with a null path; an empty,
            // non-cancelled run is reported with the "nothing was recorded" error.
            if (wasCancelled || !written) {
                if (outputPath != null) {
                    FileHelper.deleteFile(new File(outputPath), false);
                }
                path = null;
                if (!wasCancelled && reason == null) {
                    reason = new IllegalStateException("nothing was recorded");
                }
            }
            // forgetParams reads error, so after a failure the saved settings stay for
            // readVideoParams.
            forgetParams();
        }
        if (listener == null) {
            return;
        }
        // Listener calls are made after the lock is released; a cancel reports only onStopped,
        // while every other end reports onEndOfStream then onFinished.
        if (wasCancelled) {
            listener.onStopped();
        } else {
            listener.onEndOfStream();
            listener.onFinished(path, durationMs, reason);
        }
    }

    /**
     * Release failures are ignored and the muxer is set to null, so later calls see no muxer.
     */
    private synchronized void releaseMuxer() {
        if (muxer != null) {
            try {
                muxer.release();
            } catch (RuntimeException ignored) {
            }
            muxer = null;
        }
    }

    private final MediaEncoder.MediaEncoderCallback encoderCallback = new MediaEncoder.MediaEncoderCallback() {
        @Override
        public int onFormatAdded(MediaEncoder encoder, boolean isAudio, MediaFormat format) {
            // The callback reports isAudio, the recorder works with isVideo, so each call inverts
            // it.
            onTrackFormat(!isAudio, format);
            return 0;
        }

        @Override
        public void onData(MediaEncoder encoder, boolean isAudio, FrameBuffer data) {
            try {
                // adjust is true: encoder samples are rebased and buffered until the muxer starts;
                // the encoder's buffer is released either way.
                write(!isAudio, data.buffer, data.info, true);
            } finally {
                data.release();
            }
        }

        @Override
        public void onStop(MediaEncoder encoder, boolean isAudio) {
            // Stop and cancel both count toward expectedTracks; finish tells them apart with the
            // cancelled flag.
            onEncoderStopped();
        }

        @Override
        public void onCancelled(MediaEncoder encoder, boolean isAudio) {
            onEncoderStopped();
        }

        @Override
        public void onError(MediaEncoder encoder, boolean isAudio, Exception e) {
            fail(e);
        }
    };

    /**
     * Returns null when there is no app context, and then saving, forgetting and reading settings
     * all do nothing.
     */
    private static SharedPreferences paramPrefs() {
        Context context = MediaInitializer.getAppContext();
        return context != null ? context.getSharedPreferences(PARAMS_PREFS, Context.MODE_PRIVATE) : null;
    }

    private void saveParams() {
        SharedPreferences prefs = paramPrefs();
        if (prefs == null || outputPath == null) {
            return;
        }
        MediaEncoder v = videoEncoder;
        MediaEncoder a = audioEncoder;
        // Stored as "width,height,fps,sampleRate,channels", for example "1920,1080,30,44100,2";
        // with no audio encoder the last two are -1.
        String value = v.getWidth() + "," + v.getHeight() + "," + v.getFrameRate() + ","
                + (a != null ? a.getSampleRate() : -1) + "," + (a != null ? a.getChannelCount() : -1);
        // Only the file name is the key, so two recordings with the same name in different folders
        // share one entry.
        prefs.edit().putString(new File(outputPath).getName(), value).apply();
    }

    private void forgetParams() {
        SharedPreferences prefs = paramPrefs();
        // Settings are removed only when no error was recorded, so a failed recording keeps them
        // for later repair.
        if (prefs != null && outputPath != null && error == null) {
            prefs.edit().remove(new File(outputPath).getName()).apply();
        }
    }

    /**
     * The settings {width, height, frame rate, sample rate, channel count} of the recording that
     * wrote the file at path (or of that name) and did not complete it; null when none is known.
     */
    public static int[] readVideoParams(String path) {
        SharedPreferences prefs = paramPrefs();
        if (prefs == null || path == null) {
            return null;
        }
        // Looked up by file name only, matching the key saveParams wrote.
        String value = prefs.getString(new File(path).getName(), null);
        if (value == null) {
            return null;
        }
        // Any entry not made of exactly five integers is treated as unknown and gives null.
        String[] parts = value.split(",");
        if (parts.length != 5) {
            return null;
        }
        int[] params = new int[5];
        try {
            for (int i = 0; i < 5; i++) {
                params[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return params;
    }
}
