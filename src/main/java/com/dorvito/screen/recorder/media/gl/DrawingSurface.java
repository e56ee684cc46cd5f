/*
 * Links a producer's Surface to GL drawing: the SurfaceTexture's listener runs on a private
 * HandlerThread and only sets a flag under frameLock, while the GL thread waits on that flag in
 * updateTexture, latches the frame and draws it with drawFrame. Setup runs onSizeChanged, then
 * initialize with the GL context current, then getSurface; init sets the letterbox rectangle. The
 * thread that called initialize is kept as the GL thread, and release() frees GL objects only when
 * called on it.
 */
package com.dorvito.screen.recorder.media.gl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.dorvito.screen.recorder.media.filter.FilterHost;
import com.dorvito.screen.recorder.media.filter.GlRenderer;
import com.dorvito.screen.recorder.media.filter.OesIndexedFilter;
import com.dorvito.screen.recorder.media.util.ScaleUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A Surface that frames (from a decoder or a virtual display) are sent to, and the GL code that
 * draws the latest of them through a FilterHost. Built with a filter it draws in the GL context
 * current on the caller's thread; built with a size it makes its own offscreen EGL context of that
 * size, so frames can be read back as bitmaps. Subclasses draw extras in onFrameAvailable (after
 * the frame) and onOverlayFrame (last).
 */
public class DrawingSurface implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * updateTexture gives up after 2.5 s without a frame.
     */
    private static final long FRAME_TIMEOUT_MS = 2500;

    private final FilterHost filterHost;
    private int viewWidth;
    private int viewHeight;
    /**
     * Viewport rectangle in view pixels, origin at the top left, set by init; while null the frame
     * covers the whole view.
     */
    private Rect drawRect;
    private boolean ready;
    private EglCore egl;
    private Thread glThread;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private HandlerThread frameThread;
    private final Object frameLock = new Object();
    /**
     * Set by the listener and cleared when updateTexture uses it, so several frames that arrive
     * before one wait count as one.
     */
    private boolean frameAvailable;
    /**
     * Set by releaseTarget and never cleared, so getSurface makes no new Surface after release and
     * updateTexture returns false.
     */
    private boolean released;

    public DrawingSurface(GlRenderer filter) {
        filterHost = new FilterHost(filter);
    }

    /**
     * Makes an offscreen EGL context of width x height current on this thread and sets up the
     * texture and Surface at once.
     */
    public DrawingSurface(int width, int height) {
        this(new OesIndexedFilter());
        // The EGL context is made current before initialize, which needs it; the Surface is then
        // made at once.
        egl = new EglCore(width, height);
        egl.makeCurrent();
        onSizeChanged(width, height);
        initialize();
        getSurface();
    }

    /** Creates the texture and filter; the GL context must be current. */
    public void initialize() {
        glThread = Thread.currentThread();
        filterHost.init();
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public FilterHost getFilterHost() {
        return filterHost;
    }

    public void onSizeChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Fits a video of videoWidth x videoHeight into the view by scaleType; UNKNOWN fills it.
     */
    public void init(int videoWidth, int videoHeight, ScaleUtil.ScaleType scaleType) {
        drawRect = ScaleUtil.scale(viewWidth, viewHeight, videoWidth, videoHeight, scaleType);
    }

    public void setFlipY(boolean flipY) {
        filterHost.setFlipY(flipY);
    }

    public void applyTransform(float[] matrix, int offset) {
        filterHost.setTransform(matrix, offset);
    }

    /**
     * The Surface frames are sent to; created on first use, sized to the view.
     */
    public synchronized Surface getSurface() {
        // Only after initialize, since the SurfaceTexture needs the texture id, and never after
        // release.
        if (surface == null && ready && !released) {
            frameThread = new HandlerThread("DrawingSurface");
            frameThread.start();
            surfaceTexture = new SurfaceTexture(filterHost.getTextureId());
            // Without a view size the producer's own buffer size is kept.
            if (viewWidth > 0 && viewHeight > 0) {
                surfaceTexture.setDefaultBufferSize(viewWidth, viewHeight);
            }
            // The listener runs on frameThread, not the GL thread, so frame signals still arrive
            // while the GL thread is blocked in updateTexture.
            surfaceTexture.setOnFrameAvailableListener(this, new Handler(frameThread.getLooper()));
            surface = new Surface(surfaceTexture);
        }
        return surface;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Waits for the next frame sent to the Surface and latches it into the texture. False on
     * timeout or after release.
     */
    public boolean updateTexture() {
        synchronized (frameLock) {
            // The deadline is fixed once, so a spurious wakeup waits only the time that is left.
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable && !released) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            if (released) {
                return false;
            }
            // The flag is cleared under the lock before updateTexImage, so a frame that arrives
            // during the latch sets it again for the next call.
            frameAvailable = false;
        }
        // Runs outside frameLock, on the calling thread, which must have the texture's context
        // current.
        surfaceTexture.updateTexImage();
        return true;
    }

    /**
     * Draws the latched frame, then the subclass extras, for presentation time ptsUs.
     */
    public void drawFrame(long ptsUs) {
        if (!ready) {
            return;
        }
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (drawRect != null) {
            // GL counts viewport y from the bottom, so the rectangle's top-origin bottom edge
            // becomes viewHeight - bottom; a view 1920 high with a rect from y 420 to 1500 gives
            // viewport y 420 and height 1080.
            GLES20.glViewport(drawRect.left, viewHeight - drawRect.bottom, drawRect.width(), drawRect.height());
        }
        // Microseconds are turned into nanoseconds for the filter.
        filterHost.draw(ptsUs * 1000);
        // The full view is restored so the hooks draw in view coordinates.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        onFrameAvailable(ptsUs);
        onOverlayFrame(ptsUs);
    }

    /**
     * The view's pixels, RGBA, first row at the bottom of the GL view.
     */
    public ByteBuffer readPixels() {
        // 4 bytes per RGBA pixel, so 1280 x 720 needs 3,686,400 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        buf.rewind();
        return buf;
    }

    /**
     * Waits for the next frame, draws it and reads it back; null when none arrives.
     */
    public Bitmap grabFrame() {
        if (!updateTexture()) {
            return null;
        }
        // getTimestamp is in nanoseconds, while drawFrame takes microseconds.
        drawFrame(surfaceTexture.getTimestamp() / 1000);
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        // Rows are copied in the order they were read, so the bitmap starts at the bottom row of
        // the GL view.
        bitmap.copyPixelsFromBuffer(readPixels());
        return bitmap;
    }

    /** Subclass hook, after the frame is drawn. */
    public void onFrameAvailable(long presentationTimeUs) {
    }

    /** Subclass hook, drawn last. */
    public void onOverlayFrame(long presentationTimeUs) {
    }

    /**
     * Frees the Surface and wakes a waiting grab; on the GL thread the GL objects and any own EGL
     * context go too.
     */
    public void release() {
        releaseTarget();
        // Off the GL thread only the Surface side is freed, since GL objects must be deleted where
        // their context is current.
        if (Thread.currentThread() == glThread) {
            releaseGl();
        }
    }

    /**
     * Frees everything, the GL objects and own EGL context included; call on the GL thread.
     */
    public void releaseSurface() {
        releaseTarget();
        releaseGl();
    }

    private void releaseTarget() {
        synchronized (this) {
            // Set first, so getSurface cannot rebuild the Surface and a waiting updateTexture
            // returns false.
            released = true;
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (frameThread != null) {
                // quitSafely lets frame callbacks already queued finish before the thread ends.
                frameThread.quitSafely();
                frameThread = null;
            }
        }
        synchronized (frameLock) {
            // Wakes updateTexture so it sees released instead of waiting out its timeout.
            frameLock.notifyAll();
        }
    }

    private void releaseGl() {
        // ready keeps the FilterHost from being freed twice.
        if (ready) {
            ready = false;
            filterHost.release();
        }
        if (egl != null) {
            egl.release();
            egl = null;
        }
    }
}
