/*
 * Wraps VideoView so the volume can be set before or after preparation. The constructor installs
 * its own prepared listener, which stores the MediaPlayer, applies the saved volume and then
 * forwards to the caller's listener, kept by the setOnPreparedListener override.
 */
package com.dorvito.screen.recorder.main.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The platform VideoView, with its volume settable and a release() that frees the player.
 */
public class DuVideoView extends VideoView {
    private MediaPlayer mediaPlayer;
    private float volume = 1f;
    private MediaPlayer.OnPreparedListener preparedListener;

    public DuVideoView(Context context) {
        this(context, null);
    }

    public DuVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // super is called because the override below only stores the caller's listener.
        super.setOnPreparedListener(mp -> {
            mediaPlayer = mp;
            mp.setVolume(volume, volume);
            if (preparedListener != null) {
                preparedListener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setVolume(float volume) {
        // Before preparation only the value is kept; the prepared hook applies it.
        this.volume = volume;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(volume, volume);
            } catch (IllegalStateException ignored) {
                // released
            }
        }
    }

    public void release() {
        // The reference is cleared first, so setVolume() after release() no longer reaches the
        // freed player.
        mediaPlayer = null;
        stopPlayback();
    }
}
