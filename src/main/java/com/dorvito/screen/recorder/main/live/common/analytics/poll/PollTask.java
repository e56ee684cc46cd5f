/*
 * Runs a repeating poll on its own HandlerThread and hands results to a target of type T. start
 * creates the thread and posts an immediate poll. Each poll runs poll and then onPoll, then
 * schedules the next one interval milliseconds later. stop cancels pending messages, quits the
 * thread, calls onStop and drops the target. Subclasses can also queue work with postMessage,
 * which runs on the same thread.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.poll;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public abstract class PollTask<T> {
    private static final int POLL = 0;
    private static final int MSG = 1;

    protected long interval = DEFAULT_INTERVAL;
    /**
     * 30 000 ms. It is read only when an instance is created, so changing it affects only tasks
     * built afterwards.
     */
    protected static long DEFAULT_INTERVAL = 30 * 1000;

    private HandlerThread pollThread;
    private Handler pollHandler;
    private boolean started;
    private boolean firstRun = true;
    protected T target;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Calls made while already started do nothing. After stop, start builds a new thread.
     * onStateChanged gets true only on the very first start and false on restarts. When
     * shouldUseThread returns false, no thread or handler is made, so only onStateChanged runs.
     */
    public void start(final T target) {
        if (!started) {
            started = true;
            this.target = target;
            if (shouldUseThread()) {
                pollThread = new HandlerThread("PollData");
                pollThread.start();
                pollHandler = createHandler(pollThread.getLooper());
                Message firstPoll = pollHandler.obtainMessage(POLL);
                pollHandler.sendMessage(firstPoll);
            }
            onStateChanged(firstRun);
        }
        if (firstRun) {
            firstRun = false;
        }
    }

    protected Handler createHandler(final Looper looper) {
        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case POLL:
                        if (started) {
                            poll();
                            onPoll();
                            Message nextPoll = pollHandler.obtainMessage(POLL);
                            // Reads interval at each reschedule, so setInterval takes effect from
                            // the next wait.
                            pollHandler.sendMessageDelayed(nextPoll, interval);
                        }
                        break;

                    case MSG:
                        // onPoll runs only when the subclass's onMessage returns true.
                        if (onMessage(msg.obj)) {
                            onPoll();
                        }
                        break;
                }
            }
        };
    }

    public void release() {
        stop();
    }

    public void stop() {
        if (started) {
            started = false;
            if (pollHandler != null) {
                // Dropping the pending POLL message ends the cycle; the started check in the
                // handler covers a poll that is already running.
                pollHandler.removeCallbacksAndMessages(null);
            }
            if (pollThread != null) {
                pollThread.quit();
            }
            onStop();
            target = null;
        }
    }

    protected void onStateChanged(boolean firstRun) {

    }

    protected abstract void poll();

    protected boolean shouldUseThread() {
        return true;
    }

    protected abstract void onPoll();

    protected void onStop() {

    }

    /**
     * Silently does nothing when no handler was ever created.
     */
    protected void postMessage(final Object arg) {
        if (pollHandler != null) {
            Message msg = pollHandler.obtainMessage(MSG, arg);
            msg.sendToTarget();
        }
    }

    protected boolean onMessage(Object arg) {
        return false;// dont send onPoll callback
    }
}
