/*
 * Runs runnables on the main thread after a delay in milliseconds, through one Handler shared by
 * every instance.
 */
package com.dorvito.capturefree.recorder.base.andpermission.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * <p>Executor main thread.</p>
 */
public class MainThreadExecutor {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public void runDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

}
