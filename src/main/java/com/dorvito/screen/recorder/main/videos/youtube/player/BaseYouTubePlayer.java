package com.dorvito.screen.recorder.main.videos.youtube.player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.dorvito.screen.recorder.main.videos.youtube.controller.PlayerController;
import com.dorvito.screen.recorder.utils.TimeUtil;

/**
 * Chromeless YouTube player view: it hosts a YouTubePlayerView, drives the controls made by
 * createControllerView and reports its state to the listeners the screens set. Subclasses react
 * through the onStateChanged and onErrorOccurred hooks.
 */
public abstract class BaseYouTubePlayer extends FrameLayout implements YouTubePlayer.OnInitializedListener {

    public enum PlayState {
        IDLE, LOADING, LOADED, BUFFERING, PLAYING, PAUSED, SEEKING, STOP, ERROR
    }

    public interface InitialResultListener {
        void onInitialResult(YouTubeInitializationResult result);
    }

    public interface VideoLoadedListener {
        void onVideoLoaded();
    }

    public interface VideoErrorListener {
        void onVideoError(String errorName);
    }

    public interface FullscreenChangedListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    public interface PlayStateListener {
        void onPlayStateChanged(PlayState state);
    }

    public interface VideoCompletedListener {
        void onVideoCompleted();
    }

    // No developer key ships with the app.
    private static final String DEVELOPER_KEY = "";

    private final YouTubePlayerView playerView;
    private final PlayerController controller;
    private YouTubePlayer player;
    private boolean initializing;
    private String pendingVideoId;
    private boolean pendingLoad;
    private boolean autoPlay;
    private boolean completed;
    private PlayState state = PlayState.IDLE;

    private InitialResultListener initialResultListener;
    private VideoLoadedListener videoLoadedListener;
    private VideoErrorListener videoErrorListener;
    private FullscreenChangedListener fullscreenChangedListener;
    private PlayStateListener playStateListener;
    private VideoCompletedListener videoCompletedListener;

    /**
     * The controls' seek bar runs from 0 to 1000 over the video's length.
     */
    protected final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                controller.setCurrentTime(TimeUtil.formatDuration(toPosition(progress)));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekTo(toPosition(seekBar.getProgress()));
        }

        private int toPosition(int progress) {
            return (int) ((long) progress * getDurationMs() / 1000);
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (state == PlayState.PLAYING) {
                postDelayed(this, 500);
            }
        }
    };

    public BaseYouTubePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        playerView = new YouTubePlayerView(context);
        addView(playerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        controller = createControllerView(context);
        controller.setControllerButtonsEnabled(false);
    }

    protected abstract PlayerController createControllerView(Context context);

    /**
     * Connects to the player service unless connected or connecting.
     */
    public void prepare() {
        if (player == null && !initializing) {
            initializing = true;
            playerView.initialize(DEVELOPER_KEY, this);
        }
    }

    /**
     * Opens a YouTube link (watch?v=ID or youtu.be/ID): loaded and played with auto play on,
     * cued otherwise.
     */
    public void openVideo(String url) {
        String videoId = parseVideoId(url);
        if (autoPlay) {
            loadVideo(videoId);
        } else {
            cueVideo(videoId);
        }
    }

    public void loadVideo(String videoId) {
        startVideo(videoId, true);
    }

    public void cueVideo(String videoId) {
        startVideo(videoId, false);
    }

    private void startVideo(String videoId, boolean load) {
        completed = false;
        if (player == null) {
            pendingVideoId = videoId;
            pendingLoad = load;
            prepare();
        } else if (load) {
            player.loadVideo(videoId);
        } else {
            player.cueVideo(videoId);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        initializing = false;
        player = youTubePlayer;
        player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        player.setPlayerStateChangeListener(stateChangeListener);
        player.setPlaybackEventListener(playbackEventListener);
        onInitializationResult(provider, YouTubeInitializationResult.SUCCESS);
        if (pendingVideoId != null) {
            String videoId = pendingVideoId;
            pendingVideoId = null;
            if (pendingLoad) {
                loadVideo(videoId);
            } else {
                cueVideo(videoId);
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        initializing = false;
        onInitializationResult(provider, result);
    }

    public void onInitializationResult(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        if (initialResultListener != null) {
            initialResultListener.onInitialResult(result);
        }
    }

    public void play() {
        if (player != null) {
            player.play();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Stops playback and leaves the player ready for the next video.
     */
    public void stop() {
        if (player != null) {
            player.pause();
            changeState(PlayState.STOP);
        }
    }

    public void seekTo(int positionMs) {
        if (player != null) {
            player.seekToMillis(positionMs);
        }
    }

    /**
     * Disconnects the player; the next load connects again.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        initializing = false;
        pendingVideoId = null;
        changeState(PlayState.IDLE);
    }

    /**
     * Clears the finished flag and the progress shown, before another video is opened.
     */
    public void reset() {
        completed = false;
        controller.updateProgress(0, 0);
        controller.setCurrentTime(TimeUtil.formatDuration(0));
        controller.setDurationTime(TimeUtil.formatDuration(0));
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreenChangedListener != null) {
            fullscreenChangedListener.onFullscreenChanged(fullscreen);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getDurationMs() {
        return player != null ? player.getDurationMillis() : 0;
    }

    public int getCurrentTimeMs() {
        return player != null ? player.getCurrentTimeMillis() : 0;
    }

    public void setOnInitialResultListener(InitialResultListener listener) {
        initialResultListener = listener;
    }

    public void setOnVideoLoadedListener(VideoLoadedListener listener) {
        videoLoadedListener = listener;
    }

    public void setOnVideoErrorListener(VideoErrorListener listener) {
        videoErrorListener = listener;
    }

    public void setOnFullscreenChangedListener(FullscreenChangedListener listener) {
        fullscreenChangedListener = listener;
    }

    public void setOnPlayStateChangedListener(PlayStateListener listener) {
        playStateListener = listener;
    }

    public void setOnVideoCompletedListener(VideoCompletedListener listener) {
        videoCompletedListener = listener;
    }

    /**
     * Hook for subclasses, called on every state change before the listener hears of it.
     */
    protected void onStateChanged(PlayState state) {
    }

    protected void onErrorOccurred(YouTubePlayer.ErrorReason reason) {
        if (videoErrorListener != null) {
            videoErrorListener.onVideoError(reason.name());
        }
    }

    private void changeState(PlayState newState) {
        state = newState;
        controller.setPlaying(newState == PlayState.PLAYING);
        removeCallbacks(progressUpdater);
        progressUpdater.run();
        onStateChanged(newState);
        if (playStateListener != null) {
            playStateListener.onPlayStateChanged(newState);
        }
    }

    private void updateProgress() {
        int current = getCurrentTimeMs();
        int duration = getDurationMs();
        controller.updateProgress(current, duration);
        controller.setCurrentTime(TimeUtil.formatDuration(current));
        controller.setDurationTime(TimeUtil.formatDuration(duration));
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(progressUpdater);
        super.onDetachedFromWindow();
    }

    private static String parseVideoId(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String id = uri.getQueryParameter("v");
        return id != null ? id : uri.getLastPathSegment();
    }

    private final YouTubePlayer.PlayerStateChangeListener stateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onLoading() {
            changeState(PlayState.LOADING);
        }

        @Override
        public void onLoaded(String videoId) {
            controller.setControllerButtonsEnabled(true);
            changeState(PlayState.LOADED);
            if (videoLoadedListener != null) {
                videoLoadedListener.onVideoLoaded();
            }
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onVideoEnded() {
            completed = true;
            changeState(PlayState.STOP);
            if (videoCompletedListener != null) {
                videoCompletedListener.onVideoCompleted();
            }
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
            changeState(PlayState.ERROR);
            onErrorOccurred(reason);
        }
    };

    private final YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onPlaying() {
            changeState(PlayState.PLAYING);
        }

        @Override
        public void onPaused() {
            changeState(PlayState.PAUSED);
        }

        @Override
        public void onStopped() {
            changeState(PlayState.STOP);
        }

        @Override
        public void onBuffering(boolean isBuffering) {
            if (isBuffering) {
                changeState(PlayState.BUFFERING);
            }
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
            changeState(PlayState.SEEKING);
        }
    };
}
