/*
 * Connects three parts: an ExoVideoPlayer that decodes, a GLSurfaceView that draws on request, and
 * a GlVideoRenderer that holds the GL state. The renderer hands the player its Surface through
 * onSurfaceReady() and signals each new frame through onFrameUpdate(), which asks the GL view to
 * redraw. Crop and rotation are kept here as fractions of the turned picture and converted to
 * video pixels once the video size is known. Every renderer change goes through queueEvent() so it
 * runs on the GL thread, while player calls from the renderer are posted to the UI thread.
 */
package com.dorvito.screen.recorder.main.player.exo;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.FrameLayout;

/**
 * A video view: an ExoVideoPlayer draws into a GLSurfaceView through GlVideoRenderer, which fits
 * the video into the view, rotates it and crops it to a content rect.
 */
public class DuExoGLVideoView extends FrameLayout implements GlVideoRenderer.RenderListener {

    public interface VideoSizeListener {
        /** The size of the view's video area changed. */
        void onSizeChanged(int width, int height);
    }

    private final GLSurfaceView surfaceView;
    private final GlVideoRenderer renderer;
    private final ExoVideoPlayer player = new ExoVideoPlayer();
    private VideoSizeListener viewSizeListener;
    private ExoVideoPlayer.OnVideoSizeChangedListener videoSizeListener;
    private int videoWidth;
    private int videoHeight;
    /**
     * The applied angle, always 0, 90, 180 or 270 after applyRotation().
     */
    private int rotation;
    /**
     * The crop in fractions of the picture at the current rotation, or null for the whole video.
     */
    private RectF contentRect;

    public DuExoGLVideoView(Context context) {
        this(context, null);
    }

    public DuExoGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new GLSurfaceView(context);
        surfaceView.setEGLContextClientVersion(2);
        renderer = new GlVideoRenderer(this);
        surfaceView.setRenderer(renderer);
        // With a GLES 2.0 context and this render mode, drawing happens only on requestRender(),
        // which onFrameUpdate() and setContentRect(..., true) issue.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The crop is converted here on the UI thread, from the fields that setContentRect() and
        // applyRotation() write, and only the resulting values go to the GL thread. Before the
        // first size is known toPixels() returns null, so this is also where a crop set earlier
        // first reaches the renderer.
        player.setOnVideoSizeChangedListener((p, width, height, unAppliedDeg, pixelRatio) -> {
            videoWidth = width;
            videoHeight = height;
            final RectF pixels = toPixels(contentRect, rotation);
            surfaceView.queueEvent(() -> {
                renderer.setVideoSize(width, height);
                renderer.setContentRect(pixels);
            });
            if (videoSizeListener != null) {
                videoSizeListener.onVideoSizeChanged(p, width, height, unAppliedDeg, pixelRatio);
            }
        });
    }

    @Override
    public void onSurfaceReady(Surface surface) {
        // post() moves the call onto the UI thread, where the other player calls are made.
        post(() -> player.setSurface(surface));
    }

    @Override
    public void onFrameUpdate() {
        // Redraws first, then reports on the UI thread so the player's first-frame callback fires
        // there.
        surfaceView.requestRender();
        post(player::onFrameRendered);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (viewSizeListener != null) {
            viewSizeListener.onSizeChanged(w, h);
        }
    }

    public void setVideoPath(String path) {
        player.setVideoPath(path);
    }

    /** Starts playing from the given position (ms). */
    public void start(long position) {
        // Before preparation ExoVideoPlayer keeps this as a pending seek, so start(position) works
        // right after setVideoPath().
        player.seekTo((int) position);
        player.start();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    public void reopen() {
        player.reopen();
    }

    public void release() {
        player.release();
        // The renderer's GL objects are freed on the GL thread, after any events queued before
        // this one.
        surfaceView.queueEvent(renderer::release);
    }

    /** Lets go of the video but keeps the surface, for reopen(). */
    void stopPlayback() {
        // Only the player is released. The renderer and its Surface remain, and reopen() opens the
        // same path on that Surface.
        player.release();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getBufferPercentage() {
        return player.getBufferPercentage();
    }

    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    public void setPlaybackSpeed(float speed) {
        player.setPlaybackSpeed(speed);
    }

    /**
     * Shows only this part of the video (fractions 0..1 of the picture at the current rotation, as
     * the edit project keeps its crop), or all of it for null; redraws at once when refresh is set.
     */
    public void setContentRect(RectF rect, boolean refresh) {
        // A copy is kept so later changes to the caller's rect do not alter the crop.
        contentRect = rect == null ? null : new RectF(rect);
        // For example, on a 1920x1080 video at rotation 0, the fractions (0.25, 0, 0.75, 1) become
        // the pixels (480, 0, 1440, 1080).
        final RectF applied = toPixels(contentRect, rotation);
        surfaceView.queueEvent(() -> renderer.setContentRect(applied));
        if (refresh) {
            surfaceView.requestRender();
        }
    }

    /**
     * Turns the picture to the given angle (0, 90, 180, 270) and returns the content rect in the
     * turned picture: the current one is turned with it unless hasApplied says it already is.
     * Null when the whole video shows.
     */
    public RectF applyRotation(int degrees, boolean hasApplied) {
        // Brings any angle into 0..359: -90 becomes 270 and 450 becomes 90.
        int normalized = ((degrees % 360) + 360) % 360;
        // The crop is turned by the difference from the current angle. For example, going from 90
        // to 0 is a delta of -90, which rotate() does as three clockwise quarter turns.
        if (contentRect != null && !hasApplied) {
            contentRect = rotate(contentRect, normalized - rotation);
        }
        rotation = normalized;
        final RectF applied = toPixels(contentRect, rotation);
        surfaceView.queueEvent(() -> {
            renderer.setRotation(normalized);
            renderer.setContentRect(applied);
        });
        // A copy is returned so callers cannot change the stored crop.
        return contentRect == null ? null : new RectF(contentRect);
    }

    /** The rect (fractions) turned clockwise by delta degrees with the picture. */
    private static RectF rotate(RectF rect, int delta) {
        RectF result = new RectF(rect);
        // delta/90 truncates toward zero, and the double modulo maps negatives: -90 gives 3 steps,
        // 270 gives 3 and 360 gives 0.
        int steps = ((delta / 90) % 4 + 4) % 4;
        for (int i = 0; i < steps; i++) {
            // Each pass is one clockwise quarter turn: the new left is 1 minus the old bottom and
            // the new top is the old left. For example, the left half (0, 0, 0.5, 1) becomes the
            // top half (0, 0, 1, 0.5).
            result = new RectF(1 - result.bottom, result.left, 1 - result.top, result.right);
        }
        return result;
    }

    /** The rect in video pixels of the picture turned by degrees, which the renderer takes; null until the size is known. */
    private RectF toPixels(RectF rect, int degrees) {
        if (rect == null || videoWidth <= 0 || videoHeight <= 0) {
            return null;
        }
        // At 90 or 270 degrees the turned picture's width is the video height, so a 1920x1080
        // video turned 90 degrees maps the fractions onto 1080x1920.
        boolean swapped = degrees / 90 % 2 != 0;
        float width = swapped ? videoHeight : videoWidth;
        float height = swapped ? videoWidth : videoHeight;
        return new RectF(rect.left * width, rect.top * height, rect.right * width, rect.bottom * height);
    }

    public void setOnPreparedListener(ExoVideoPlayer.OnPreparedListener l) {
        player.setOnPreparedListener(l);
    }

    public void setOnCompletionListener(ExoVideoPlayer.OnCompletionListener l) {
        player.setOnCompletionListener(l);
    }

    public void setOnErrorListener(ExoVideoPlayer.OnErrorListener l) {
        player.setOnErrorListener(l);
    }

    public void setOnRenderedToSurfaceListener(ExoVideoPlayer.OnRenderedToSurfaceListener l) {
        player.setOnRenderedToSurfaceListener(l);
    }

    public void setOnStateChangedListener(ExoVideoPlayer.PlayerStateListener l) {
        player.setOnStateChangedListener(l);
    }

    public void setOnVideoSizeChangedListener(ExoVideoPlayer.OnVideoSizeChangedListener l) {
        // Stored rather than passed to the player, because the constructor's size listener on the
        // player must stay installed; that listener forwards to this one.
        videoSizeListener = l;
    }

    public void setOnVideoViewSizeChangedListener(VideoSizeListener l) {
        viewSizeListener = l;
    }
}
