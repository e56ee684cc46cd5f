package com.dorvito.screen.recorder.main.videos.youtube.network;

import android.os.Handler;
import android.os.Message;

/**
 * Handler-driven toggle of the player controls. Message 0 shows them when show() allows it and,
 * if auto-hide is on, schedules message 1 to hide them after delayMillis (3000 ms).
 */
public abstract class PlaybackCallback extends Handler {

    private long delayMillis = 3000;
    private boolean running;
    private boolean repeat = true;

    abstract public boolean show();

    abstract public boolean hide();

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (show()) {
                    running = true;
                    if (repeat) {
                        sendEmptyMessageDelayed(1, delayMillis);
                    }
                }
                break;
            case 1:
                if (hide()) {
                    running = false;
                }
                break;
            default:
                break;
        }
    }

    public void refresh() {
        // Clearing pending messages first drops any auto-hide scheduled by an earlier refresh.
        removeCallbacksAndMessages(null);
        sendEmptyMessage(0);
    }

    public void hideNow() {
        removeCallbacksAndMessages(null);
        sendEmptyMessage(1);
    }

    public void setAutoHideEnabled(boolean repeat) {
        this.repeat = repeat;
    }

    public void toggle() {
        // This decides from the running flag, which only changes once the queued message has been
        // handled.
        if (running) {
            hideNow();
        } else {
            refresh();
        }
    }

    /**
     * After a player error the controls are shown and stay up.
     */
    public void onError() {
        repeat = false;
        refresh();
    }

    public void release() {
        removeCallbacksAndMessages(null);
    }
}
