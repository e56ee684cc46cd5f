/*
 * Wraps an audio permission callback so its onSuccess can be posted as a Runnable;
 * AudioRecordPermission queues it on the UI thread once a source opens.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

final class AudioSuccessRunnable implements Runnable {
    private final AudioRecordPermission.AudioRecordCallback callback;

    private AudioSuccessRunnable(AudioRecordPermission.AudioRecordCallback callback) {
        this.callback = callback;
    }

    static Runnable of(AudioRecordPermission.AudioRecordCallback callback) {
        return new AudioSuccessRunnable(callback);
    }

    @Override
    public void run() {
        callback.onSuccess();
    }
}
