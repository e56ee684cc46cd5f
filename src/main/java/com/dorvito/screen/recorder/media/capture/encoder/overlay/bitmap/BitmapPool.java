/*
 * Holds two concurrent queues of ARGB_8888 bitmaps: a free pool filled up front with equally sized
 * bitmaps (five by default), and a queue of returned bitmaps. Both take methods poll without
 * blocking and return null when their queue is empty. The volatile closed flag only stores a state
 * that callers share across threads.
 */
package com.dorvito.screen.recorder.media.capture.encoder.overlay.bitmap;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentLinkedDeque;

public class BitmapPool {
    private volatile boolean closed = false;
    private final ConcurrentLinkedDeque<Bitmap> pool;
    private final ConcurrentLinkedDeque<Bitmap> returned;

    public BitmapPool(int size, int width, int height) {
        pool = new ConcurrentLinkedDeque<>();
        for (int i = 0; i < size; i++) {
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setHasAlpha(true);
            pool.add(bmp);
        }
        returned = new ConcurrentLinkedDeque<>();
    }

    public BitmapPool(int width, int height) {
        this(5, width, height);
    }

    /**
     * Returns null when every pooled bitmap has been taken.
     */
    public Bitmap takeFromPool() {
        return pool.poll();
    }

    public void addToReturned(Bitmap bmp) {
        returned.add(bmp);
    }

    public Bitmap takeFromReturned() {
        return returned.poll();
    }

    public void addToPool(Bitmap bmp) {
        pool.add(bmp);
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isClosed() {
        return closed;
    }
}
