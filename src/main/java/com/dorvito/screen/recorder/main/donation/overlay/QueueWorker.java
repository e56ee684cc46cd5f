/*
 * Runs a consumer on one background thread for each item taken from a blocking queue, until the
 * thread is interrupted.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import java.util.concurrent.BlockingQueue;

public class QueueWorker<T> {
    private final Consumer<T> queue;
    private Thread thread;

    public QueueWorker(Consumer<T> queue) {
        this.queue = queue;
    }

    public void start(final BlockingQueue<T> source) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!thread.isInterrupted()) {
                    try {
                        // Blocks while the queue is empty.
                        T item = source.take();
                        queue.accept(item);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Catching the exception clears the interrupt flag, so it is set again to
                        // make the loop condition end the thread.
                        thread.interrupt();
                    }
                }
            }
        });
        thread.start();
    }

    public void stop() {
        thread.interrupt();
    }

    public interface Consumer<T> {
        void accept(T item);
    }
}
