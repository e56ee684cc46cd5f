/*
 * Setters may run on any thread: they store values under the object's lock and raise
 * settingsChanged. The GL thread picks these up in applySettings before each frame, so the
 * renderer is only touched on that thread. The loop waits for a new texture frame, then either
 * skips it (paused or flushed) or draws it stamped with System.nanoTime. stop() clears running and
 * wakes the frame wait, and the thread then frees the virtual display and renderer and reports
 * onStopped.
 */
package com.dorvito.screen.recorder.media.capture.encoder.screen;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.dorvito.screen.recorder.media.encoder.timing.TimedItemQueue;
import com.dorvito.screen.recorder.media.overlay.ItemTimeline;

/**
 * Mirrors the projection into a texture on its own GL thread and draws each frame with the
 * RotationRenderer (rotation, grayscale, overlays). The listener's onStarted runs first on that
 * thread, so it can make the encoder's EGL surface current; onFrame follows every drawn frame.
 */
class ScreenRecorder implements Runnable {

    interface RecorderListener {
        void onStarted(ScreenRecorder recorder);

        void onStopped(ScreenRecorder recorder);

        void onError(ScreenRecorder recorder, Exception e);

        void onFrame(ScreenRecorder recorder, long presentationTimeNs);
    }

    private final MediaProjection projection;
    private final int width;
    private final int height;
    private final int densityDpi;
    private RecorderListener listener;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean dropNext;
    private Thread thread;
    private RotationRenderer renderer;
    private ItemTimeline bitmapPool;
    private TimedItemQueue overlaySource;
    private boolean grayscale;
    /**
     * -1 means no orientation was set, and applySettings then leaves the renderer's orientation
     * alone.
     */
    private int orientation = -1;
    /**
     * Degrees still to apply; it accumulates between frames and is zeroed once handed to the
     * renderer.
     */
    private int rotation;
    private boolean settingsChanged;

    ScreenRecorder(MediaProjection projection, int width, int height, int densityDpi, int bitRate) {
        this.projection = projection;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
    }

    void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    synchronized void setBitmapPool(ItemTimeline pool) {
        bitmapPool = pool;
        settingsChanged = true;
    }

    synchronized void setOverlaySource(TimedItemQueue source) {
        overlaySource = source;
        settingsChanged = true;
    }

    synchronized void setGrayscale(boolean gray) {
        grayscale = gray;
        settingsChanged = true;
    }

    synchronized void setOrientation(int orientation) {
        this.orientation = orientation;
        settingsChanged = true;
    }

    /** Turns the picture by degrees, relative to the current turn. */
    synchronized void setRotation(int rotation) {
        // Calls add up until the next frame: setRotation(90) twice gives one 180 degree turn.
        this.rotation += rotation;
        settingsChanged = true;
    }

    synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this, "ScreenRecorder");
        thread.start();
    }

    void stop() {
        running = false;
        RotationRenderer r = renderer;
        if (r != null) {
            // wakes the wait for the next frame
            r.onFrameAvailable((android.graphics.SurfaceTexture) null);
        }
    }

    void pauseRendering() {
        paused = true;
    }

    void resumeRendering() {
        paused = false;
    }

    /** The frame held while paused is dropped instead of drawn after the resume. */
    void flushFrames() {
        dropNext = true;
    }

    /** Waits until the last frame has been drawn and handed to the encoder. */
    void drainEncoder() {
        // Skips the join on the recorder's own thread, where it would wait on itself; otherwise
        // waits at most three seconds.
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(3000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void run() {
        VirtualDisplay display = null;
        try {
            listener.onStarted(this);
            renderer = new RotationRenderer(width, height);
            renderer.initialize();
            // Applies settings made before start() so the first frame already uses them.
            applySettings();
            Surface surface = renderer.getSurface();
            // The display draws into the renderer's input surface, so every screen update becomes
            // a texture frame for the loop below.
            display = projection.createVirtualDisplay("ScreenRecorder", width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            while (running) {
                // A false result, or a wake from stop(), skips the frame; running is checked again
                // so nothing is drawn after stop().
                if (!renderer.updateTexture() || !running) {
                    continue;
                }
                applySettings();
                // While paused, new frames still arrive through updateTexture but are neither
                // drawn nor reported to the listener.
                if (paused) {
                    continue;
                }
                // Each flushFrames() call drops exactly one frame.
                if (dropNext) {
                    dropNext = false;
                    continue;
                }
                // The renderer gets microseconds and the listener the same instant in nanoseconds.
                long timeNs = System.nanoTime();
                renderer.drawFrame(timeNs / 1000L);
                listener.onFrame(this, timeNs);
            }
        } catch (Exception e) {
            // The error is reported first; onStopped still follows after cleanup.
            running = false;
            listener.onError(this, e);
        } finally {
            // Released before the renderer, whose surface the display draws into.
            if (display != null) {
                display.release();
            }
            if (renderer != null) {
                renderer.release();
                renderer.releaseSurface();
                renderer = null;
            }
        }
        listener.onStopped(this);
    }

    private void applySettings() {
        ItemTimeline pool;
        TimedItemQueue overlay;
        boolean gray;
        int orient;
        int turn;
        // Copies the settings under the lock and applies them outside it, so setters on other
        // threads wait only for the copy, never for GL work.
        synchronized (this) {
            if (!settingsChanged) {
                return;
            }
            settingsChanged = false;
            pool = bitmapPool;
            overlay = overlaySource;
            gray = grayscale;
            orient = orientation;
            turn = rotation;
            // Zeroing here makes each turn apply once; later setRotation calls start a new delta.
            rotation = 0;
        }
        renderer.setBitmapPool(pool);
        renderer.setTextureOverlay(overlay);
        renderer.setGrayscale(gray);
        if (orient >= 0) {
            renderer.setOrientation(orient);
        }
        if (turn != 0) {
            renderer.getFilterHost().rotate(turn);
        }
    }
}
