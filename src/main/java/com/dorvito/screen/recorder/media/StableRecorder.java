package com.dorvito.screen.recorder.media;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.dorvito.screen.recorder.utils.Logger;

/**
 * The most compatible record path (encoder level 2): the platform MediaRecorder encodes a virtual
 * display of the projection, and the microphone when audio is on, straight into an MP4 file.
 */
class StableRecorder {
    private static final String TAG = "StableRecorder";

    interface StableRecorderListener {
        void onStart(StableRecorder recorder);

        void onStop(StableRecorder recorder);

        void onError(StableRecorder recorder, Exception ex);

        void onPause(StableRecorder recorder);

        void onResume(StableRecorder recorder);

        void onTimeUpdate(long ms);
    }

    private final MediaProjection projection;
    private final int width;
    private final int height;
    private final int densityDpi;
    private final int bitrate;
    private final int frameRate;
    private String outputPath;
    private boolean audioEnabled;
    private StableRecorderListener listener;
    private MediaRecorder recorder;
    private VirtualDisplay display;
    private HandlerThread timerThread;
    private Handler timer;
    private volatile boolean running;
    private volatile boolean paused;
    private long startMs;
    private long pausedTotalMs;
    private long pauseStartMs;

    StableRecorder(MediaProjection projection, int width, int height, int densityDpi, int bitrate, int frameRate) {
        this.projection = projection;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.bitrate = bitrate;
        this.frameRate = frameRate > 0 ? frameRate : 30;
    }

    void setOutputPath(String path) {
        this.outputPath = path;
    }

    void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
    }

    void setListener(StableRecorderListener listener) {
        this.listener = listener;
    }

    boolean prepare() {
        if (projection == null || outputPath == null) {
            return false;
        }
        try {
            recorder = new MediaRecorder();
            if (audioEnabled) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputPath);
            recorder.setVideoSize(width, height);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoEncodingBitRate(bitrate);
            recorder.setVideoFrameRate(frameRate);
            if (audioEnabled) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioEncodingBitRate(128000);
                recorder.setAudioSamplingRate(44100);
            }
            recorder.prepare();
            display = projection.createVirtualDisplay("StableRecorder", width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "prepare failed: " + e);
            releaseAll();
            return false;
        }
    }

    void start() {
        try {
            recorder.start();
        } catch (RuntimeException e) {
            releaseAll();
            if (listener != null) {
                listener.onError(this, e);
            }
            return;
        }
        running = true;
        startMs = SystemClock.elapsedRealtime();
        timerThread = new HandlerThread("StableRecorderTimer");
        timerThread.start();
        timer = new Handler(timerThread.getLooper());
        timer.post(tick);
        if (listener != null) {
            listener.onStart(this);
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (!paused && listener != null) {
                listener.onTimeUpdate(SystemClock.elapsedRealtime() - startMs - pausedTotalMs);
            }
            timer.postDelayed(this, 1000);
        }
    };

    /** True while a started recording is paused (RecordEngine.isActive reads it so). */
    boolean isRunning() {
        return running && paused;
    }

    void pause() {
        if (!running || paused || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        try {
            recorder.pause();
        } catch (RuntimeException e) {
            Logger.w(TAG, "pause failed: " + e);
            return;
        }
        paused = true;
        pauseStartMs = SystemClock.elapsedRealtime();
        if (listener != null) {
            listener.onPause(this);
        }
    }

    void resume() {
        if (!running || !paused || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        try {
            recorder.resume();
        } catch (RuntimeException e) {
            Logger.w(TAG, "resume failed: " + e);
            return;
        }
        paused = false;
        pausedTotalMs += SystemClock.elapsedRealtime() - pauseStartMs;
        if (listener != null) {
            listener.onResume(this);
        }
    }

    void stop() {
        if (!running) {
            releaseAll();
            return;
        }
        running = false;
        Exception failure = null;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            failure = e;
        }
        releaseAll();
        if (listener != null) {
            if (failure != null) {
                listener.onError(this, failure);
            } else {
                listener.onStop(this);
            }
        }
    }

    private void releaseAll() {
        if (timerThread != null) {
            timerThread.quitSafely();
            timerThread = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
