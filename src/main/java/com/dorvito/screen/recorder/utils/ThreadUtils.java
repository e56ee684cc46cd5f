/*
 * Runs a Runnable in one of three places. The first is the main thread through the MAIN handler.
 * The second is a cached pool that starts threads for busy periods and reuses idle ones. The third
 * is one lazily started HandlerThread for queued or delayed background work. worker() creates the
 * HandlerThread on first use, so calling init beforehand is optional. Tasks on the HandlerThread
 * run one at a time in post order, while pool tasks may run in parallel.
 */
package com.dorvito.screen.recorder.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread (a Handler on the main looper), on a pool of background threads,
 * or delayed on one background HandlerThread. Callers use several names for each of the three.
 */
public class ThreadUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * Null until init; guarded by the class lock so two threads can't start two HandlerThreads.
     */
    private static Handler worker;

    /** Starts the background thread that runs the delayed background work. */
    public static synchronized void init() {
        if (worker == null) {
            HandlerThread thread = new HandlerThread("ThreadUtils");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
    }

    private static synchronized Handler worker() {
        init();
        return worker;
    }

    // ---- main thread: run now when already on it, else posted ----

    public static void runOnUiThread(Runnable r) {
        // Comparing loopers detects the main thread. On it, r runs synchronously before this
        // returns; from elsewhere it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    public static void runOnMain(Runnable r) {
        runOnUiThread(r);
    }

    public static void runOnUi(Runnable r) {
        runOnUiThread(r);
    }

    public static void executeMain(Runnable r) {
        runOnUiThread(r);
    }

    // ---- main thread: always posted ----

    public static void post(Runnable r) {
        // Always queued, even from the main thread, so r runs only after the current message
        // finishes.
        MAIN.post(r);
    }

    public static void postOnUiThread(Runnable r) {
        MAIN.post(r);
    }

    public static void postToMain(Runnable r) {
        MAIN.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        MAIN.postDelayed(r, delayMillis);
    }

    public static void runDelayed(Runnable r, long delayMillis) {
        MAIN.postDelayed(r, delayMillis);
    }

    public static void dequeueDelay(Runnable r, long delayMillis) {
        MAIN.postDelayed(r, delayMillis);
    }

    /** Removes r wherever it waits: on the main thread or on the background thread. */
    public static void removeCallbacks(Runnable r) {
        MAIN.removeCallbacks(r);
        // Going through worker() means cancelling starts the HandlerThread if it wasn't running
        // yet. Tasks handed to the pool can't be removed here.
        worker().removeCallbacks(r);
    }

    public static void cancel(Runnable r) {
        removeCallbacks(r);
    }

    // ---- background ----

    public static void execute(Runnable r) {
        POOL.execute(r);
    }

    public static void runInBackground(Runnable r) {
        POOL.execute(r);
    }

    public static void runOnBackground(Runnable r) {
        POOL.execute(r);
    }

    public static void runAsync(Runnable r) {
        POOL.execute(r);
    }

    public static void executeBackground(Runnable r) {
        POOL.execute(r);
    }

    public static void executeInBackground(Runnable r) {
        POOL.execute(r);
    }

    public static void executeAsync(Runnable r) {
        POOL.execute(r);
    }

    public static void runOnWorkerThread(Runnable r) {
        POOL.execute(r);
    }

    public static void postToWorker(Runnable r) {
        worker().post(r);
    }

    public static void executeDelayed(Runnable r, long delayMillis) {
        worker().postDelayed(r, delayMillis);
    }
}
