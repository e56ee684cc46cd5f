package com.dorvito.screen.recorder.main.videos.youtube.network;

import android.os.Handler;
import android.os.Message;

/**
 * Handler-driven toggle. Message 0 starts when canStart() allows it and, if repeat is on,
 * schedules message 1 to stop after delayMillis (3000 ms).
 */
public abstract class PlaybackCallback extends Handler {

    private long delayMillis = 3000;
    private boolean running;
    private boolean repeat = true;

    abstract public boolean canStart();

    abstract public boolean canStop();

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (canStart()) {
                    running = true;
                    if (repeat) {
                        sendEmptyMessageDelayed(1, delayMillis);
                    }
                }
                break;
            case 1:
                if (canStop()) {
                    running = false;
                }
                break;
            default:
                break;
        }
    }

    public void start() {
        // Clearing pending messages first drops any auto-stop scheduled by an earlier start.
        removeCallbacksAndMessages(null);
        sendEmptyMessage(0);
    }

    public void stop() {
        removeCallbacksAndMessages(null);
        sendEmptyMessage(1);
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void toggle() {
        // This decides from the running flag, which only changes once the queued message has been
        // handled.
        if (running) {
            stop();
        } else {
            start();
        }
    }
}
