/*
 * A PlaybackTimer that advances a millisecond progress on the main looper. Each tick adds the real
 * time since the previous tick, caps it at the duration, reports it, and schedules the next tick
 * 50 ms later. start sets a fresh time base and ticks at once, reset cancels ticks but keeps
 * progress, and stop cancels ticks and sets progress to 0. Ticks are rescheduled only while a
 * listener is set, so without one the timer advances once and then stays idle.
 */
package com.dorvito.screen.recorder.main.videos.edit.player.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public class HandlerPlaybackTimer implements PlaybackTimer {
    private Handler handler;
    private int progress;
    // Does not mean it is actually running, just means we keep a progress while it is in running state.
    private boolean running;
    private TimerListener listener;
    private long startTime = -1;
    private int duration;

    public HandlerPlaybackTimer(int duration) {
        this.duration = duration;

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Drops any queued tick so only one chain of ticks runs at a time.
                    removeMessages(1);
                    // A startTime of -1 left by reset means there is no base to measure from, so
                    // nothing is added. Example: progress 1000 with the last tick 50 ms ago
                    // becomes 1050.
                    if (startTime > 0) {
                        progress = (int) (progress + (SystemClock.elapsedRealtime() - startTime));
                    }
                    startTime = SystemClock.elapsedRealtime();
                    // Capping at the duration lets the equality check below match exactly. With
                    // duration 5000, a progress of 5030 becomes 5000, onFinish fires, and no
                    // further tick is posted.
                    if (progress > HandlerPlaybackTimer.this.duration) {
                        progress = HandlerPlaybackTimer.this.duration;
                    }
                    if (listener != null) {
                        listener.onProgress(progress);
                        if (progress == HandlerPlaybackTimer.this.duration) {
                            listener.onFinish();
                        } else {
                            sendEmptyMessageDelayed(1, 50);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void start() {
        running = true;
        // Resetting the base here keeps the time spent stopped out of the progress.
        startTime = SystemClock.elapsedRealtime();
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void reset() {
        startTime = -1;
        handler.removeMessages(1);
        running = false;
    }

    @Override
    public void stop() {
        progress = 0;
        handler.removeMessages(1);
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setListener(TimerListener listener) {
        this.listener = listener;
    }
}
