/*
 * Runs Callable tasks on one shared cached thread pool, which reuses idle threads and adds new
 * ones as needed, and returns each task's Future.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BackgroundExecutor {

    static ExecutorService executor = Executors.newCachedThreadPool();

    public static <T> Future<T> submit(Callable<T> task){
        return executor.submit(task);
    }
}
