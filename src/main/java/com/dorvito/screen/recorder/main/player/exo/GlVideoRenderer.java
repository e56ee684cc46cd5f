/*
 * Draws video frames from a SurfaceTexture into a GLSurfaceView, fitting the picture to the view
 * by scale type, rotation and an optional content rectangle. onSurfaceCreated builds a FilterHost,
 * wraps its texture in a SurfaceTexture and gives the listener a Surface for the frame producer.
 * Each new frame reaches the listener through onFrameAvailable, and onDrawFrame latches that frame
 * and draws it into viewportRect, clipped to cropRect. updateViewport recomputes both rectangles
 * whenever the view size, video size, rotation or content rectangle changes, and waits until both
 * sizes are known.
 */
package com.dorvito.screen.recorder.main.player.exo;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.dorvito.screen.recorder.media.filter.FilterHost;
import com.dorvito.screen.recorder.media.util.ScaleUtil;
import com.dorvito.screen.recorder.utils.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GlVideoRenderer implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {
    /**
     * View and video sizes start at -1, so updateViewport does nothing until onSurfaceChanged and
     * setVideoSize have both given positive values.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;
    /**
     * Area the whole rotated video is drawn into, in view pixels with a top-left origin; with a
     * content rectangle it can reach past the view's edges.
     */
    private Rect viewportRect = new Rect();
    /**
     * Clip area that shows only the content rectangle; null means nothing is clipped.
     */
    private Rect cropRect;
    private SurfaceTexture surfaceTexture;
    private FilterHost textureDrawer;
    private int rotation = 0;
    private ScaleUtil.ScaleType scaleType = ScaleUtil.ScaleType.FIT_XY;
    private RectF contentRect;
    private RenderListener listener;

    GlVideoRenderer(RenderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture == null) {
            return;
        }
        // Latches the newest frame from the producer into the texture before drawing.
        surfaceTexture.updateTexImage();
        // GL coordinates start at the bottom-left corner, so the top offsets are flipped
        GLES20.glViewport(viewportRect.left, viewHeight - viewportRect.top - viewportRect.height(), viewportRect.width(), viewportRect.height());
        if (cropRect != null) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            // Same flip as the viewport: with viewHeight 1000, top 100 and height 600, the scissor
            // starts at y 300.
            GLES20.glScissor(cropRect.left, viewHeight - cropRect.top - cropRect.height(), cropRect.width(), cropRect.height());
        }
        try {
            textureDrawer.drawFrame(surfaceTexture);
        } catch (Exception ignored) {
        }
        // Scissor and viewport are restored after every draw, even when drawing throws, so later
        // GL work covers the full view.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.debug("GLVideoRender", "onSurfaceChanged " + width + " " + height);
        viewWidth = width;
        viewHeight = height;

        updateViewport();
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.debug("GLVideoRender", "onSurfaceCreated");
        // The drawer is built here because it needs the live GL context; its texture backs the
        // SurfaceTexture that the producer writes into.
        textureDrawer = new FilterHost();
        textureDrawer.init();

        surfaceTexture = new SurfaceTexture(textureDrawer.getTextureId());
        surfaceTexture.setOnFrameAvailableListener(this);
        if (listener != null) {
            listener.onSurfaceReady(new Surface(surfaceTexture));
        }
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (listener != null) {
            listener.onFrameUpdate();
        }
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;

        updateViewport();
    }

    private void updateViewport() {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        // An angle of 0 or 180 keeps the video's sizes and 90 or 270 swaps them; for example,
        // 270/90 is 3, which is odd.
        boolean rotate90or270 = rotation / 90 % 2 != 0;
        int rotatedWidth = rotate90or270 ? videoHeight : videoWidth;
        int rotatedHeight = rotate90or270 ? videoWidth : videoHeight;

        // The content rectangle is scaled to fit the view, and the whole video is stretched by the
        // same ratios. If scale returns (0,0,540,540) for content (0,420,1080,1500), both ratios
        // are 0.5, so for a 1080x1920 rotated video the viewport is left 0, top -210, right 540,
        // bottom 750.
        if (contentRect != null && contentRect.width() > 0 && contentRect.height() > 0) {
            Rect scaled = ScaleUtil.scale(viewWidth, viewHeight,
                    (int) contentRect.width(), (int) contentRect.height(), scaleType);
            cropRect = scaled;
            Logger.debug("GLVideoRender", "video crop rect:" + cropRect.toString());
            float sWRatio = scaled.width() * 1f / contentRect.width();
            float sHRatio = 1f * scaled.height() / contentRect.height();
            viewportRect.left = (int) (scaled.left - contentRect.left * sWRatio);
            viewportRect.right = (int) (viewportRect.left + rotatedWidth * sWRatio);
            viewportRect.top = (int) (scaled.top - contentRect.top * sHRatio);
            viewportRect.bottom = (int) (viewportRect.top + rotatedHeight * sHRatio);

        } else {
            cropRect = null;
            viewportRect = ScaleUtil.scale(viewWidth, viewHeight,
                    rotatedWidth, rotatedHeight,
                    scaleType
            );
        }
    }

    public void setRotation(int rotation) {
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            throw new IllegalArgumentException("Unsupported angle: " + rotation);
        }

        // Before onSurfaceCreated there is no drawer, so the angle is dropped and the stored
        // rotation stays the same.
        if(textureDrawer == null){
            return;
        }
        if (rotation == this.rotation) {
            return;
        }
        // The drawer turns by the difference; going from 90 to 270 passes 180.
        textureDrawer.rotate(rotation - this.rotation);
        this.rotation = rotation;
        updateViewport();
        // Notifies the listener as if a frame had arrived, so it can redraw with the new layout
        // without waiting for the next video frame.
        onFrameAvailable(surfaceTexture);
    }

    public void setContentRect(RectF contentRect) {
        // An equal rect, or null on both sides, does nothing; a null rect clears the crop in
        // updateViewport.
        if ((contentRect == null && this.contentRect == null)
                ||
                (contentRect != null && contentRect.equals(this.contentRect))) {
            return;
        }
        this.contentRect = contentRect;
        updateViewport();
        onFrameAvailable(surfaceTexture);
    }
    public void release(){
        if(surfaceTexture != null){
            surfaceTexture.release();
        }
        if(textureDrawer != null){
            textureDrawer.release();
        }
    }

    public interface RenderListener {
        void onSurfaceReady(Surface surface);
        void onFrameUpdate();
    }
}
