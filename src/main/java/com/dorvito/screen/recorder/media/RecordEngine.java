/*
 * Runs one screen recording at a time. With encoderLevel 2 it uses a StableRecorder; otherwise it
 * uses an Mp4Recorder fed by a ScreenGLEncoder (level 0) or a ScreenCaptureEncoder, plus an
 * optional AudioEncoder. Events from either recorder arrive through the two listener fields and
 * are sent on to the status and time listeners that RecordHandler installs. The recording flag,
 * guarded by lock, is set once in startEncoding and cleared by stopping, finishing or failing, so
 * repeated starts and stops are ignored. Settings are read when recording starts, except the mic
 * state and the offset, which are also pushed into a running Mp4Recorder.
 */
package com.dorvito.screen.recorder.media;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dorvito.screen.recorder.media.encoder.audio.AudioEncoder;
import com.dorvito.screen.recorder.media.capture.encoder.screen.ScreenCaptureEncoder;
import com.dorvito.screen.recorder.media.capture.encoder.screen.ScreenGLEncoder;
import com.dorvito.screen.recorder.media.mp4.Mp4Recorder;
import com.dorvito.screen.recorder.media.overlay.ItemTimeline;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.util.AudioSource;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.Size;

import java.util.ArrayList;
import java.util.List;

final class RecordEngine {
    private Mp4Recorder mp4Recorder;
    private StableRecorder stableRecorder;
    private String outputPath;
    private int bitrate;
    private int width;
    private int height;
    private int frameRate;
    private int audioSource;
    private boolean audioEnabled;
    private boolean micEnabled = false;
    private List<TimelineItem> audioSources = new ArrayList<>();
    /**
     * Kept so an offset set before recording is applied when the Mp4Recorder is built. It is reset
     * to 0 on every stop and forced to 0 whenever qualityPercent is not 100.
     */
    private int pendingOffset;
    private boolean recording = false;
    private int qualityPercent = 100;
    private int encoderLevel = 0;
    /**
     * Guards the recording and micEnabled flags. setQualityPercent and setOffset synchronize on
     * the engine instance instead.
     */
    private final Object lock = new Object();
    private Context context;
    private RecordHandler.RecordStatusListener statusListener;
    private RecordHandler.RecordTimeListener timeListener;
    private RecordHandler.RecordCallbackMarker startCallback;
    private boolean cursorVisible = false;
    /**
     * A StableRecorder stop is reported as finished, with the current outputPath and a duration of
     * 0.
     */
    private StableRecorder.StableRecorderListener stableListener = new StableRecorder.StableRecorderListener() {

        @Override
        public void onStart(StableRecorder recorder) {
            notifyStarted();
        }

        @Override
        public void onStop(StableRecorder recorder) {
            notifyFinished(outputPath, 0, null);
        }

        @Override
        public void onError(StableRecorder recorder, Exception ex) {
            handleError(ex);
        }

        @Override
        public void onPause(StableRecorder recorder) {
            notifyPaused();
        }

        @Override
        public void onResume(StableRecorder recorder) {
            notifyResumed();
        }

        @Override
        public void onTimeUpdate(long ms) {
            notifyTime(ms);
        }
    };
    private Mp4Recorder.Listener mp4Listener = new Mp4Recorder.Listener() {
        @Override
        public void onStarted() {
            notifyStarted();
        }

        @Override
        public void onStopped() {
            notifyStopped();
        }

        @Override
        public void onFinished(String path, long duration, Exception reason) {
            notifyFinished(path, duration, reason);
        }

        @Override
        public void onResumed() {
            notifyResumed();
        }

        @Override
        public void onPaused() {
            notifyPaused();
        }

        @Override
        public void onPrepared() {
        }

        @Override
        public void onProgress(long timeUs, boolean isVideo) {
            // Only the video track's time is forwarded, in milliseconds.
            if (!isVideo) {
                return;
            }
            notifyTime(timeUs / 1000);
        }
    };

    public RecordEngine(Context context) {
        this.context = context;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public void setMicEnabled(boolean enabled) {
        synchronized (lock) {
            micEnabled = enabled;
        }
        // A running Mp4Recorder takes the change at once. A StableRecorder only reads micEnabled
        // when it is created.
        if (mp4Recorder != null) {
            mp4Recorder.setMicEnabled(enabled);
        }
    }

    public void setAudioSource(int source) {
        audioSource = source;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * The stored size is then widened to the screen's aspect ratio, so getSize can return more
     * than was passed in.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        resizeToScreen();
    }

    public Size getSize() {
        return new Size(this.width, this.height);
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setCursorVisible(boolean visible) {
        this.cursorVisible = visible;
    }

    public void startRecord(MediaProjection projection, AudioSource startCallback) {
        startEncoding(projection, startCallback);
    }

    public void stop() {
        stopRecord();
    }

    /**
     * Works like stopRecord but cancels the Mp4Recorder instead of stopping it. Checking and
     * clearing the flag under lock lets only one caller tear down the recorders.
     */
    public void stopEncoders() {
        boolean isRecording;
        synchronized (lock) {
            isRecording = recording;
            if (isRecording) {
                recording = false;
            }
        }
        if (!isRecording) {
            return;
        }
        pendingOffset = 0;
        if (mp4Recorder != null) {
            mp4Recorder.cancel();
            mp4Recorder = null;
        }
        if (stableRecorder != null) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    public boolean isRecording() {
        synchronized (lock) {
            return recording;
        }
    }

    public boolean isActive() {
        synchronized (lock) {
            // True while a recording is paused: ScreenRecordManager pauses only when this is false
            // and resumes only when it is true.
            return recording && (mp4Recorder != null && mp4Recorder.isRunning() || stableRecorder != null && stableRecorder.isRunning());
        }
    }

    /**
     * Recorders that are not present are skipped; no recording-state check is made here.
     */
    public void pause() {
        if (mp4Recorder != null) {
            mp4Recorder.pause();
        }
        if (stableRecorder != null) {
            stableRecorder.pause();
        }
    }

    public void resume() {
        if (mp4Recorder != null) {
            mp4Recorder.resume();
        }
        if (stableRecorder != null) {
            stableRecorder.resume();
        }
    }

    /**
     * Any value other than 100 drops a pending offset, and setOffset then keeps forcing 0 until
     * the value is 100 again.
     */
    public synchronized void setQualityPercent(int qualityPercent) {
        this.qualityPercent = qualityPercent;
        if (this.qualityPercent != 100) {
            pendingOffset = 0;
        }
    }

    public synchronized void setOffset(int value) {
        if (qualityPercent != 100) {
            value = 0;
        }
        pendingOffset = value;
        if (mp4Recorder != null) {
            mp4Recorder.setOffset(value);
        }
    }

    /**
     * Stops both recorders whether or not recording is true, and leaves the recording flag as it
     * is.
     */
    public void release() {
        Logger.log("CaptureCore", "release");
        if (mp4Recorder != null) {
            mp4Recorder.stop();
            mp4Recorder = null;
        }
        if (stableRecorder != null) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    /**
     * Only the values in RecordHandler.CHANNEL_LEVELS are accepted. Anything else throws and keeps
     * the previous level.
     */
    public void setEncoderLevel(int level) {
        for (int l : RecordHandler.CHANNEL_LEVELS) {
            if (level == l) {
                this.encoderLevel = level;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported encoder level " + level);
    }

    public void setStartCallback(RecordHandler.RecordCallbackMarker callback) {
        this.startCallback = callback;
    }

    /**
     * The short side is kept and the long side is recomputed, then both are rounded up to a
     * multiple of 16. For example, on a 2340x1080 screen a 1080x1920 request becomes 1088x2352,
     * because 1080 × 2340/1080 gives 2340, which rounds up to 2352.
     */
    private void resizeToScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        int long_side = Math.max(metrics.widthPixels, metrics.heightPixels);
        int short_side = Math.min(metrics.widthPixels, metrics.heightPixels);
        int w = width;
        int h = height;
        if (w >= h) {
            //landscape
            w = (int) (h * (long_side * 1.0f / short_side));
        } else {
            //portrait
            h = (int) (w * (long_side * 1.0f / short_side));
        }

        // round up to a multiple of 16
        w = (w + 15) & (~0xf);
        h = (h + 15) & (~0xf);
        width = w;
        height = h;
        Logger.log("CaptureCore", "resize to [" + width + "x" + height + "] based on screen size [" + long_side + "x" + short_side + "]");
    }

    /**
     * Only the first caller gets past the check-and-set, so a second start while recording does
     * nothing. Any failure, whether prepare returns false or an exception is thrown, releases the
     * audio source and goes through handleError, which stops the recorders and reports finished
     * with a null path.
     */
    private void startEncoding(MediaProjection projection, AudioSource startCallback) {
        synchronized (lock) {
            if (recording) {
                return;
            }
            recording = true;
        }
        RuntimeException error;
        try {
            int density = context.getResources().getDisplayMetrics().densityDpi;
            if (encoderLevel == 2) {
                Logger.log("CaptureCore", "start stable recording");
                // Captured before the source is released, so audio is enabled only when the mic is
                // on and a source was supplied.
                boolean hasAudioSource = startCallback != null;
                if (startCallback != null) {
                    startCallback.release();
                }
                stableRecorder = new StableRecorder(projection, width, height, density, bitrate, frameRate);
                stableRecorder.setOutputPath(outputPath);
                stableRecorder.setAudioEnabled(micEnabled && hasAudioSource);
                stableRecorder.setListener(stableListener);
                if (stableRecorder.prepare()) {
                    stableRecorder.start();
                    return;
                }
            } else {
                mp4Recorder = new Mp4Recorder(mp4Listener);
                mp4Recorder.setOutputPath(outputPath);
                mp4Recorder.setPreviewEnabled(false);
                mp4Recorder.setRealTime(true);
                mp4Recorder.setCursorVisible(cursorVisible);

                if (encoderLevel == 0) {
                    Logger.log("CaptureCore", "start advanced recording");
                    ScreenGLEncoder glScreenEncoder = new ScreenGLEncoder(projection, width, height, density, bitrate, frameRate);
                    glScreenEncoder.setBitmapPool(new ItemTimeline(audioSources));
                    glScreenEncoder.setGrayscale(audioEnabled);
                    // this.startCallback is the marker field set through setStartCallback, not the
                    // AudioSource parameter of the same name.
                    if (this.startCallback != null) {
                        glScreenEncoder.setFrameListener(encoderListener);
                    }
                    mp4Recorder.setVideoEncoder(glScreenEncoder);
                } else {
                    Logger.log("CaptureCore", "start default recording");
                    ScreenCaptureEncoder screenEncoder = new ScreenCaptureEncoder(projection, width, height, density, bitrate, frameRate);
                    mp4Recorder.setVideoEncoder(screenEncoder);
                }
                // The audio source either goes to the AudioEncoder or is released here, so it is
                // not left open when the mic is off.
                if (micEnabled && startCallback != null) {
                    AudioEncoder audioEncoder = new AudioEncoder(startCallback);
                    mp4Recorder.setAudioEncoder(audioEncoder);
                } else if (startCallback != null) {
                    startCallback.release();
                }
                // Applied before prepare so the offset is in place for the whole recording.
                if (pendingOffset != 0) {
                    mp4Recorder.setOffset(pendingOffset);
                }
                // The mic state is pushed again after prepare, since setMicEnabled may have run
                // while no recorder existed.
                if (mp4Recorder.prepare()) {
                    mp4Recorder.setMicEnabled(micEnabled);
                    mp4Recorder.start();
                    return;
                }
            }
            // Reached only when prepare returned false on either path.
            error = new RuntimeException("startRecord fail");
        } catch (Exception e) {
            Logger.logError("CaptureCore", "startScreenRecord:", e);
            error = new RuntimeException("startRecord fail", e);
        }
        if (startCallback != null) {
            startCallback.release();
        }
        handleError(error);
    }

    private ScreenGLEncoder.FrameListener encoderListener = new ScreenGLEncoder.FrameListener() {
    };

    public void addAudioSource(TimelineItem item) {
        audioSources.add(item);
    }

    public void clearAudioSources() {
        audioSources.clear();
    }

    private void stopRecord() {
        Logger.log("CaptureCore", "stopRecord");
        boolean isRecording;
        synchronized (lock) {
            isRecording = recording;
            if (isRecording) {
                recording = false;
            }
        }
        if (!isRecording) {
            return;
        }
        pendingOffset = 0;
        if (mp4Recorder != null) {
            mp4Recorder.stop();
            mp4Recorder = null;
        }
        if (stableRecorder != null) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    /**
     * Timeline items are cleared after every stop or finish, so they have to be added again for
     * each recording.
     */
    private void discardSources() {
        audioSources.clear();
    }

    private void notifyStarted() {
        if (statusListener != null) {
            statusListener.onStarted();
        }
    }

    /**
     * Clears the flag even when no stop call ran, such as after a StableRecorder stops by itself.
     */
    private void notifyFinished(String path, long duration, Exception reason) {
        synchronized (lock) {
            recording = false;
        }
        if (statusListener != null) {
            statusListener.onFinished(path, duration, reason);
        }
        discardSources();
    }

    private void notifyStopped() {
        synchronized (lock) {
            recording = false;
        }
        if (statusListener != null) {
            statusListener.onStopped();
        }
        discardSources();
    }

    private void notifyPaused() {
        if (statusListener != null) {
            statusListener.onPaused();
        }
    }

    private void notifyResumed() {
        if (statusListener != null) {
            statusListener.onResumed();
        }
    }

    /**
     * stopRecord runs first so the recorders are torn down. If recording was already false it
     * returns early, and only the finish notice with the error is sent.
     */
    private void handleError(Exception reason) {
        stopRecord();
        notifyFinished(null, 0, reason);
    }

    private void notifyTime(long timeMs) {
        if (timeListener != null) {
            timeListener.onTime(timeMs);
        }
    }

    public void setStatusListener(RecordHandler.RecordStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setTimeListener(RecordHandler.RecordTimeListener listener) {
        this.timeListener = listener;
    }

}
