/*
 * Puts a message-queue front on RecordEngine: start, stop, pause, resume, mic, offset and release
 * requests are posted to a dedicated HandlerThread and run there one at a time in order. Plain
 * setters, getters and listener registration call the engine directly on the caller's thread, so
 * they take effect before any later posted start. Each instance owns its thread from construction
 * until release ends it.
 */
package com.dorvito.screen.recorder.media;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.util.AudioSource;
import com.dorvito.screen.recorder.media.util.Size;

public class RecordHandler implements Handler.Callback {

    /**
     * The only levels RecordEngine.setEncoderLevel accepts. 2 selects the StableRecorder path, 0
     * the GL encoder, and 1 the default screen encoder.
     */
    public static final int[] CHANNEL_LEVELS = {0, 1, 2};
    /**
     * Message codes only need to be distinct; handleMessage dispatches on them.
     */
    private static final int MSG_START_RECORD = 2;
    private static final int MSG_STOP_RECORD = 3;
    private static final int MSG_PAUSE_RECORD = 4;
    private static final int MSG_RESUME_RECORD = 5;
    private static final int MSG_SET_MIC_ENABLED = 1;
    private static final int MSG_STOP_ENCODERS = 6;
    private static final int MSG_SET_OFFSET = 8;
    private static final int MSG_RELEASE = 7;
    private RecordEngine recorder;
    private HandlerThread recordThread;
    private Handler handler;

    /**
     * The thread is started at once and the handler is bound to its looper, so every posted
     * message runs on that thread.
     */
    public RecordHandler(Context app) {
        recorder = new RecordEngine(app);
        recordThread = new HandlerThread("Record Thread");
        recordThread.start();
        handler = new Handler(recordThread.getLooper(), this);
    }

    public void setOutputPath(String path) {
        recorder.setOutputPath(path);
    }

    public void setAudioSource(int audioSource) {
        recorder.setAudioSource(audioSource);
    }

    public void setBitrate(int bitrate) {
        recorder.setBitrate(bitrate);
    }

    public void setSize(int width, int height) {
        recorder.setSize(width, height);
    }

    public Size getSize() {
        return recorder.getSize();
    }

    public void setFrameRate(int frameRate) {
        recorder.setFrameRate(frameRate);
    }

    public void setMicEnabled(boolean micEnabled) {
        recorder.setAudioEnabled(micEnabled);
    }

    public void setQualityPercent(int percent) {
        recorder.setQualityPercent(percent);
    }

    public void postEncoderLevel(int level) {
        handler.obtainMessage(MSG_SET_OFFSET, level, 0).sendToTarget();
    }

    private void handleOffset(int value) {
        recorder.setOffset(value);
    }

    public void setEncoderLevel(int level) {
        recorder.setEncoderLevel(level);
    }

    public void setAudioEnabled(boolean audioEnabled) {
        recorder.setCursorVisible(audioEnabled);
    }

    public boolean isRecording() {
        return recorder.isRecording();
    }

    /**
     * Booleans travel in arg1 as 1 or 0, and handleMessage turns them back with arg1 == 1.
     */
    public void postMicEnabled(boolean enabled) {
        handler.obtainMessage(MSG_SET_MIC_ENABLED, enabled ? 1 : 0, 0).sendToTarget();
    }

    private void handleMicEnabled(boolean enabled) {
        recorder.setMicEnabled(enabled);
    }

    /**
     * Both arguments are bundled into a RecordRequest because a Message carries a single object.
     */
    public void startRecord(MediaProjection projection, AudioSource audioSource) {
        handler.obtainMessage(MSG_START_RECORD, new RecordRequest(projection, audioSource)).sendToTarget();
    }

    private void handleStartRecord(MediaProjection projection, AudioSource audioSource) {
        recorder.startRecord(projection, audioSource);
    }

    public void postStop() {
        handler.obtainMessage(MSG_STOP_RECORD).sendToTarget();
    }

    private void handleStop() {
        recorder.stop();
    }

    public void postPause() {
        handler.obtainMessage(MSG_STOP_ENCODERS).sendToTarget();
    }

    private void handleStopEncoders() {
        recorder.stopEncoders();
    }

    public boolean isActive() {
        return recorder.isActive();
    }

    public void postResume() {
        handler.obtainMessage(MSG_PAUSE_RECORD).sendToTarget();
    }

    private void handlePause() {
        recorder.pause();
    }

    public void postStart() {
        handler.obtainMessage(MSG_RESUME_RECORD).sendToTarget();
    }

    private void handleResume() {
        recorder.resume();
    }

    /**
     * All pending messages are dropped first, so release is the next thing run and queued starts
     * or stops do not happen.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        handler.obtainMessage(MSG_RELEASE).sendToTarget();
    }

    /**
     * Runs on the record thread. Anything posted meanwhile is dropped again, and quit ends the
     * looper, so this handler cannot be used after release.
     */
    private void handleRelease() {
        recorder.release();
        handler.removeCallbacksAndMessages(null);
        recordThread.quit();
    }

    /**
     * Returning true marks the message as handled. Unknown codes return false, which lets Handler
     * fall back to its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SET_MIC_ENABLED:
                handleMicEnabled(msg.arg1 == 1);
                return true;
            case MSG_START_RECORD:
                RecordRequest rr = (RecordRequest) msg.obj;
                handleStartRecord(rr.projection, rr.startCallback);
                return true;
            case MSG_STOP_RECORD:
                handleStop();
                return true;
            case MSG_PAUSE_RECORD:
                handlePause();
                return true;
            case MSG_RESUME_RECORD:
                handleResume();
                return true;
            case MSG_STOP_ENCODERS:
                handleStopEncoders();
                return true;
            case MSG_SET_OFFSET:
                handleOffset(msg.arg1);
                return true;
            case MSG_RELEASE:
                handleRelease();
                return true;
        }
        return false;
    }

    public void addAudioSource(TimelineItem item) {
        recorder.addAudioSource(item);
    }

    public void clearAudioSources() {
        recorder.clearAudioSources();
    }

    public void setRepairListener(RecordStatusListener listener) {
        recorder.setStatusListener(listener);
    }

    public void setTimeListener(RecordTimeListener listener) {
        recorder.setTimeListener(listener);
    }

    public void setStartCallback(RecordCallbackMarker callback) {
        recorder.setStartCallback(callback);
    }

    public interface RecordStatusListener {
        void onStarted();

        void onStopped();

        void onFinished(String path, long duration, Exception reason);

        void onPaused();

        void onResumed();
    }

    public interface RecordTimeListener {
        void onTime(long timeMs);
    }

    /**
     * An empty marker: RecordEngine only checks whether one is set, to decide whether to attach
     * its frame listener to the GL encoder.
     */
    public static interface RecordCallbackMarker {
    }

    /**
     * Carries the start arguments from the caller's thread to the record thread.
     */
    private static class RecordRequest {
        public MediaProjection projection;
        public AudioSource startCallback;

        public RecordRequest(MediaProjection projection, AudioSource startCallback) {
            this.projection = projection;
            this.startCallback = startCallback;
        }
    }
}
