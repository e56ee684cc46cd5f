package com.dorvito.screen.recorder.main.videos.edit.player.timer;

/**
 * Progress and duration share one unit; HandlerPlaybackTimer uses milliseconds.
 */
public interface PlaybackTimer {
    /**
     * 播放进度
     */
    void setProgress(int progress);

    int getDuration();

    int getProgress();

    void start();

    // Keep progress, and mark that it should be stopped.
    void reset();

    // Reset progress, and mark that it should be stopped.
    void stop();

    boolean isRunning();

    interface TimerListener {
        void onProgress(int progress);

        void onFinish();
    }

    void setListener(PlaybackTimer.TimerListener listener);
}
