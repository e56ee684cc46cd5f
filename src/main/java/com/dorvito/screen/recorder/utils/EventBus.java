package com.dorvito.screen.recorder.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Runs poll tasks again and again, each at its own interval, on this bus's background thread
 * (or on the main thread), until the task asks to stop or is cancelled.
 */
public class EventBus {

    /**
     * One poll; onPoll (or execute) returns true when polling should stop.
     */
    public abstract static class PollTask {
        private volatile int interval;
        private final int id;
        private EventBus bus;
        private Handler handler;

        private final Runnable runner = new Runnable() {
            @Override
            public void run() {
                boolean done;
                try {
                    done = onPoll(null);
                } catch (RuntimeException e) {
                    Logger.error("EventBus", "poll " + id + " failed: " + e);
                    done = false;
                }
                Handler h = handler;
                if (!done && h != null) {
                    h.postDelayed(this, interval);
                }
            }
        };

        public PollTask(int intervalMillis, int id) {
            this.interval = intervalMillis;
            this.id = id;
        }

        public void setInterval(int intervalMillis) {
            this.interval = intervalMillis;
        }

        public int getId() {
            return id;
        }

        public boolean onPoll(Object param) {
            return execute(param);
        }

        public boolean execute(Object param) {
            return true;
        }
    }

    private final HandlerThread thread = new HandlerThread("EventBus");
    private final Handler worker;
    private final Handler main = new Handler(Looper.getMainLooper());

    public EventBus() {
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    /**
     * Starts polling; with runNow the first poll runs at once, else after one interval. With
     * onMainThread the task polls on the main thread.
     */
    public void schedule(PollTask task, boolean runNow, boolean onMainThread) {
        cancel(task, false);
        task.bus = this;
        task.handler = onMainThread ? main : worker;
        task.handler.postDelayed(task.runner, runNow ? 0 : task.interval);
    }

    /** Stops polling; a poll already running completes. */
    public void cancel(PollTask task, boolean notUsed) {
        if (task != null && task.bus == this && task.handler != null) {
            task.handler.removeCallbacks(task.runner);
            task.handler = null;
        }
    }

    public void startTask(PollTask task, boolean runNow, boolean onMainThread) {
        schedule(task, runNow, onMainThread);
    }

    public void stopTask(PollTask task, boolean notUsed) {
        cancel(task, notUsed);
    }

    public void removeTask(PollTask task) {
        cancel(task, false);
    }

    /** Polls on the main thread from one interval on. */
    public void register(PollTask task) {
        schedule(task, false, true);
    }

    public void unregister(PollTask task) {
        cancel(task, false);
    }

    /** Stops the bus's thread; tasks scheduled on it stop too. */
    public void destroy() {
        worker.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }

    public void shutdown() {
        destroy();
    }
}
