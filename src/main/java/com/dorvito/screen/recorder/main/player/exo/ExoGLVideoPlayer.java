/*
 * Owns a DuExoGLVideoView that fills the view and a 56 dp play button centered over it with a
 * translucent dark background. The inner prepared hook starts playback when autoPlay is set,
 * refreshes the button icon and then calls the caller's listener, which is why
 * setOnPreparedListener only stores it. The icon follows isPlaying() only when refreshControls()
 * is called. What a click does is left to the caller through setOnPlayBtnClickListener.
 */
package com.dorvito.screen.recorder.main.player.exo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A DuExoGLVideoView with a play/pause button over it. With auto play the video starts once
 * prepared. stop() lets go of the video; resume() opens it again.
 */
public class ExoGLVideoPlayer extends FrameLayout {
    private final DuExoGLVideoView videoView;
    private final ImageView playButton;
    private boolean autoPlay = true;
    private ExoVideoPlayer.OnPreparedListener preparedListener;

    public ExoGLVideoPlayer(Context context) {
        this(context, null);
    }

    public ExoGLVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new DuExoGLVideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        playButton = new ImageView(context);
        playButton.setBackgroundColor(Color.parseColor("#66000000"));
        // Converts 56 dp to pixels, for example 168 px at density 3.
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        addView(playButton, new LayoutParams(size, size, Gravity.CENTER));
        videoView.setOnPreparedListener(player -> {
            if (autoPlay) {
                // This runs inside the player's onPrepared(), where prepared is already true, so
                // start() starts the MediaPlayer before refreshControls() reads isPlaying().
                videoView.start();
            }
            refreshControls();
            if (preparedListener != null) {
                preparedListener.onPrepared(player);
            }
        });
        // Shows the play icon at construction, since nothing is prepared yet.
        refreshControls();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setVideoPath(String path) {
        videoView.setVideoPath(path);
    }

    public void start() {
        videoView.start();
    }

    public void pause() {
        videoView.pause();
    }

    /** Plays again from the start. */
    public void restart() {
        // Seeks before start() so playback resumes from 0 even after the end. Before preparation
        // the 0 is kept as a pending seek.
        videoView.seekTo(0);
        videoView.start();
    }

    /** Lets go of the video; resume() opens it again. */
    public void stop() {
        // Uses the package-private stopPlayback(), so the GL renderer and its surface stay in
        // place for resume().
        videoView.stopPlayback();
    }

    public void resume() {
        // Opens the last path again. With autoPlay set the prepared hook starts it; otherwise it
        // waits, because releasing the player cleared its play request.
        videoView.reopen();
    }

    public void seekTo(int msec) {
        videoView.seekTo(msec);
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /** Shows the button that the next tap means: pause while playing, else play. */
    public void refreshControls() {
        playButton.setImageResource(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    public void setOnPlayBtnClickListener(OnClickListener listener) {
        playButton.setOnClickListener(listener);
    }

    public void setOnPreparedListener(ExoVideoPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(ExoVideoPlayer.OnCompletionListener listener) {
        videoView.setOnCompletionListener(listener);
    }

    public void setOnErrorLietener(ExoVideoPlayer.OnErrorListener listener) {
        videoView.setOnErrorListener(listener);
    }
}
