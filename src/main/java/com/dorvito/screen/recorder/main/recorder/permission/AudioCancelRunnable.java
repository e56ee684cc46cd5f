/*
 * Wraps an audio permission callback so its onCancel can be posted as a Runnable, which
 * AudioRecordPermission queues on the UI thread.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

final class AudioCancelRunnable implements Runnable {
    private final AudioRecordPermission.AudioRecordCallback callback;

    private AudioCancelRunnable(AudioRecordPermission.AudioRecordCallback callback) {
        this.callback = callback;
    }

    static Runnable of(AudioRecordPermission.AudioRecordCallback callback) {
        return new AudioCancelRunnable(callback);
    }

    @Override
    public void run() {
        callback.onCancel();
    }
}
