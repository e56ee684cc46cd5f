/*
 * Runs repeated checks until they finish. Each PollTask is stored by its id in a SparseArray. A
 * message carrying its payload is posted either to a main-thread Handler or to a Handler on a
 * "Poller" HandlerThread that is started on first use. Every time that message is handled,
 * isComplete is asked, and if it returns false the message is posted again after the task's
 * current delay. Both handlers read the same task map under a lock on it. stop drops pending
 * messages and the registration. release clears everything and quits the background looper, after
 * which start and stop return at once.
 */
package com.dorvito.screen.recorder.media.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

public class MessagePoller {

    private final SparseArray<PollTask> tasks;
    private volatile Handler mainHandler;
    private volatile Handler pollerHandler;
    private boolean released;

    public MessagePoller() {
        this.tasks = new SparseArray<>();
        this.released = false;
    }

    /**
     * Both handlers are created lazily under the instance lock, so concurrent callers share one
     * Handler per kind and at most one Poller thread is started.
     */
    private synchronized Handler getHandler(boolean isMain) {
        if (isMain) {
            if (mainHandler == null) {
                mainHandler = createHandler(Looper.getMainLooper());
            }
            return mainHandler;
        } else {
            if (pollerHandler == null) {
                HandlerThread pollerThread = new HandlerThread("Poller");
                pollerThread.start();
                pollerHandler = createHandler(pollerThread.getLooper());
            }
            return pollerHandler;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler createHandler(Looper looper) {
        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // The message's what is the task id. A task removed by stop or release is no
                // longer in the map and yields null, which ends its poll loop.
                final int taskId = msg.what;
                PollTask task;
                synchronized (tasks) {
                    task = tasks.get(taskId);
                }
                if (task == null) {
                    return;
                }

                // Keep re-posting the task until it reports completion
                final Object payload = msg.obj;
                if (task.isComplete(payload)) {
                    // This also removes any other message still queued for the same id, such as
                    // one left by a repeated start, so a completed task leaves nothing behind.
                    removeMessages(taskId);
                } else {
                    Message pollMessage = Message.obtain();
                    pollMessage.what = taskId;
                    pollMessage.obj = payload;
                    // The delay is read from the task on every round, so setDelay takes effect at
                    // the next re-post.
                    sendMessageDelayed(pollMessage, task.delay);
                }
            }
        };
    }

    public void start(PollTask task) {
        start(task, true, true);
    }

    public void start(PollTask task, boolean isMain, boolean delayExecution) {
        if (task == null || released) {
            return;
        }
        final Handler handler = getHandler(isMain);
        synchronized (tasks) {
            tasks.put(task.id, task);
        }
        // Clearing queued messages first means calling start again for the same id restarts its
        // countdown instead of running two loops side by side.
        handler.removeMessages(task.id);
        final Message msg = Message.obtain();
        msg.what = task.id;
        msg.obj = task.payload;
        if (delayExecution) {
            handler.sendMessageDelayed(msg, task.delay);
        } else {
            handler.sendMessage(msg);
        }
    }

    public void stop(PollTask task) {
        stop(task, true);
    }

    public void stop(PollTask task, boolean isMain) {
        if (task == null || released) {
            return;
        }
        getHandler(isMain).removeMessages(task.id);
        synchronized (tasks) {
            tasks.remove(task.id);
        }
    }

    /**
     * Drops every task and quits the "Poller" thread; later start and stop calls do nothing.
     */
    public synchronized void release() {
        released = true;
        synchronized (tasks) {
            tasks.clear();
        }
        if (pollerHandler != null) {
            pollerHandler.getLooper().quitSafely();
        }
    }

    /**
     * The id doubles as the Message what, so two tasks with equal ids replace each other in the
     * map and share one message queue slot.
     */
    public static abstract class PollTask {

        private long delay;
        private Object payload;
        private int id;

        /**
         * delay is in milliseconds, as sendMessageDelayed expects.
         */
        public PollTask(int delay, int id) {
            this.delay = delay;
            this.id = id;
        }

        public void setDelay(long delay) {
            this.delay = delay;
        }

        public abstract boolean isComplete(Object payload);
    }
}
