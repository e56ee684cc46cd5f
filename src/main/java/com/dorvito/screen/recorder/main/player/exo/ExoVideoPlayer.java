/*
 * Owns at most one MediaPlayer at a time. Each open() releases the old one and builds a new one
 * with fresh callbacks, so volume, speed, surface and a pending seek live in fields and are
 * applied again on each prepare. start() and pause() record playWhenReady, which is acted on at
 * once when prepared and in onPrepared() otherwise. playbackState moves from IDLE to BUFFERING on
 * open, to READY on prepare, to ENDED on completion, and back to IDLE on error or release. The
 * state listener hears each change and also every start() or pause().
 */
package com.dorvito.screen.recorder.main.player.exo;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.view.Surface;

import com.dorvito.screen.recorder.utils.Logger;

/**
 * Plays one video file into a Surface (the platform MediaPlayer underneath) and reports its
 * progress through the listeners below, with ExoPlayer-style states: idle, buffering, ready,
 * ended.
 */
public class ExoVideoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    public interface OnPreparedListener {
        void onPrepared(ExoVideoPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(ExoVideoPlayer player);
    }

    public interface OnErrorListener {
        /** True when the error was handled. */
        boolean onError(ExoVideoPlayer player, Exception e);
    }

    public interface OnRenderedToSurfaceListener {
        void onRenderedToSurface();
    }

    public interface OnVideoSizeChangedListener {
        /** unAppliedDeg: the file's rotation that the size does not include yet. */
        void onVideoSizeChanged(ExoVideoPlayer player, int width, int height, int unAppliedDeg, float pixelRatio);
    }

    public interface PlayerStateListener {
        /**
         * This class calls onStateChanged, which by default forwards to onPlayerStateChanged, so a
         * listener may override either one.
         */
        default void onStateChanged(boolean playWhenReady, int playbackState, int fromState) {
            onPlayerStateChanged(playWhenReady, playbackState, fromState);
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState, int fromState) {
        }
    }

    private MediaPlayer mediaPlayer;
    private String path;
    private Surface surface;
    private boolean prepared;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    /**
     * -1 means no seek is waiting. Any value of 0 or more is applied in onPrepared() and then
     * cleared.
     */
    private int pendingSeek = -1;
    private float volume = 1f;
    private float speed = 1f;
    private boolean renderedFirstFrame;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnRenderedToSurfaceListener renderedListener;
    private OnVideoSizeChangedListener sizeListener;
    private PlayerStateListener stateListener;

    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public void setOnRenderedToSurfaceListener(OnRenderedToSurfaceListener l) {
        renderedListener = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        sizeListener = l;
    }

    public void setOnStateChangedListener(PlayerStateListener l) {
        stateListener = l;
    }

    public void setSurface(Surface surface) {
        // Kept so that open() can attach it to each new MediaPlayer; when set later, it goes to
        // the current player directly.
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /** Opens the file; playback starts on start(). */
    public void setVideoPath(String path) {
        this.path = path;
        open();
    }

    /** Opens the current file again from the start. */
    public void reopen() {
        if (path != null) {
            open();
        }
    }

    private void open() {
        // The previous player is released before a new one is made. prepared is cleared so that
        // start(), seekTo() and the getters treat the new file as not ready until onPrepared().
        releasePlayer();
        prepared = false;
        renderedFirstFrame = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> onPrepared());
        mediaPlayer.setOnCompletionListener(mp -> {
            setState(STATE_ENDED);
            if (completionListener != null) {
                completionListener.onCompletion(this);
            }
        });
        // The listener's result goes back to MediaPlayer: when it returns true the error counts as
        // handled, and MediaPlayer then skips onCompletion.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> notifyError(new IllegalStateException("MediaPlayer error " + what + "/" + extra)));
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            // Sizes of 0, which MediaPlayer reports when there is no video or the size is not yet
            // known, are dropped. pixelRatio is always passed as 1.
            if (sizeListener != null && width > 0 && height > 0) {
                sizeListener.onVideoSizeChanged(this, width, height, readRotation(), 1f);
            }
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // Besides the renderer's frame callback, this info event can also report the first
                // frame; renderedFirstFrame keeps the listener to one call per file.
                onFrameRendered();
            }
            return false;
        });
        try {
            mediaPlayer.setDataSource(path);
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            // BUFFERING is set before prepareAsync(), whose prepared callback then moves the state
            // to READY.
            setState(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A bad path or data source ends here, and notifyError() leaves the state at IDLE.
            notifyError(e);
        }
    }

    /**
     * Reads the rotation tag, in degrees, from the file's metadata; a missing tag or any failure
     * gives 0.
     */
    private int readRotation() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return rotation == null ? 0 : Integer.parseInt(rotation);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to free
            }
        }
    }

    private void onPrepared() {
        prepared = true;
        // Volume and speed set while the file was loading are applied now, since the new
        // MediaPlayer has not seen them yet.
        mediaPlayer.setVolume(volume, volume);
        applySpeed();
        // A seek made during loading, such as DuExoGLVideoView.start(position) right after
        // setVideoPath(), is done before READY is reported and before playback starts.
        if (pendingSeek >= 0) {
            mediaPlayer.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        setState(STATE_READY);
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
        // Starts playback requested by a start() call made before preparation finished.
        if (playWhenReady) {
            mediaPlayer.start();
        }
    }

    /** A frame reached the surface; the first one of each file is reported. */
    void onFrameRendered() {
        if (!renderedFirstFrame) {
            renderedFirstFrame = true;
            if (renderedListener != null) {
                renderedListener.onRenderedToSurface();
            }
        }
    }

    private boolean notifyError(Exception e) {
        Logger.warn("ExoVideoPlayer", "playback error: " + e);
        setState(STATE_IDLE);
        // The return value goes back to MediaPlayer and is false when no listener is set or the
        // listener did not handle the error.
        return errorListener != null && errorListener.onError(this, e);
    }

    private void setState(int state) {
        int from = playbackState;
        playbackState = state;
        // Setting the same state again is not reported. notifyPlayWhenReady() reports a
        // playWhenReady change with no state change, passing the current state as from.
        if (stateListener != null && from != state) {
            stateListener.onStateChanged(playWhenReady, state, from);
        }
    }

    public void start() {
        playWhenReady = true;
        if (prepared) {
            // From ENDED, start() rewinds to 0 first, so playing again after completion begins at
            // the start instead of ending at once.
            if (playbackState == STATE_ENDED) {
                mediaPlayer.seekTo(0);
                setState(STATE_READY);
            }
            mediaPlayer.start();
        }
        notifyPlayWhenReady();
    }

    public void pause() {
        playWhenReady = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        notifyPlayWhenReady();
    }

    private void notifyPlayWhenReady() {
        if (stateListener != null) {
            stateListener.onStateChanged(playWhenReady, playbackState, playbackState);
        }
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
            // Seeking after the end makes the player READY again, so start() plays from the new
            // position instead of rewinding to 0.
            if (playbackState == STATE_ENDED) {
                setState(STATE_READY);
            }
        } else {
            // Only the last seek made before preparation is kept.
            pendingSeek = msec;
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        // Before preparation the pending seek is reported as the position, or 0 when none is
        // waiting. For example, after seekTo(3000) during loading this returns 3000.
        return prepared ? mediaPlayer.getCurrentPosition() : Math.max(pendingSeek, 0);
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /** Local files are all there at once. */
    public int getBufferPercentage() {
        return prepared ? 100 : 0;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        // Set on any existing player even before preparation, and onPrepared() applies it again.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void setPlaybackSpeed(float speed) {
        this.speed = speed;
        if (prepared) {
            applySpeed();
        }
    }

    private void applySpeed() {
        // Runs only on API 23 and up, where PlaybackParams exists, and only for speeds other than
        // 1.
        if (Build.VERSION.SDK_INT >= 23 && speed != 1f) {
            try {
                // The playing state is read first and restored with pause(), so changing the speed
                // does not leave a paused player running.
                boolean playing = mediaPlayer.isPlaying();
                mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                if (!playing) {
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                // An unsupported speed is only logged and not reported to the error listener.
                Logger.warn("ExoVideoPlayer", "speed not supported: " + e);
            }
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
                // already released
            }
            mediaPlayer = null;
        }
    }

    public void release() {
        // playWhenReady is cleared so that a later reopen() does not start on its own; path and
        // surface are kept for it.
        playWhenReady = false;
        prepared = false;
        releasePlayer();
        // The state listener hears the move to IDLE with playWhenReady already false.
        setState(STATE_IDLE);
    }
}
