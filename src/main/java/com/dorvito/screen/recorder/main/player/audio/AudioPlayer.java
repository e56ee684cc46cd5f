/*
 * Wraps one MediaPlayer and bounds its playback to the range [rangeStart, rangeEnd) in ms. Callers
 * set the range and data source, call the blocking prepare() and then start(). While playing, a
 * main-thread runnable polls the position every 50 ms and calls onRangeEnd() once the position
 * passes rangeEnd. The player's own completion also goes to onRangeEnd(), so the end of the file
 * and the end of the range are handled alike. Errors from setup and from the player are logged and
 * passed to the error listener. After stop() the final MediaPlayer stays released, so
 * setDataSource() can then only report an error.
 */
package com.dorvito.screen.recorder.main.player.audio;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.dorvito.screen.recorder.utils.Logger;

/**
 * Plays an audio file (the platform MediaPlayer underneath), optionally only a range of it, once
 * or looping over the range.
 */
public class AudioPlayer {
    /**
     * Because the poll runs every 50 ms, playback can run up to about 50 ms past rangeEnd before
     * it stops or loops.
     */
    private static final int RANGE_CHECK_INTERVAL = 50;

    public interface OnErrorListener {
        void onError(AudioPlayer player, Exception e);
    }

    /**
     * Lets a listener implement onPlayError instead; onError forwards to it.
     */
    public interface ErrorListener extends OnErrorListener {
        void onPlayError(AudioPlayer player, Exception e);

        @Override
        default void onError(AudioPlayer player, Exception e) {
            onPlayError(player, e);
        }
    }

    /** Playback reached the end of the file or range without looping. */
    public interface OnPlaybackEndListener {
        void onPlaybackEnd(AudioPlayer player);
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean prepared;
    private boolean loop;
    private int rangeStart;
    /**
     * Any value of 0 or less means no end, so the range runs to the end of the file.
     */
    private int rangeEnd = -1;
    private OnErrorListener errorListener;
    private OnPlaybackEndListener endListener;

    /**
     * The runnable stops re-posting itself as soon as playback is not running, so pause() or a
     * completion ends the loop; start() and looping restart it.
     */
    private final Runnable rangeCheck = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) {
                return;
            }
            // For example, with the range 2000..5000, a poll at 5012 ends the range, while a poll
            // at 4980 checks again 50 ms later.
            if (rangeEnd > 0 && mediaPlayer.getCurrentPosition() >= rangeEnd) {
                onRangeEnd();
            } else {
                handler.postDelayed(this, RANGE_CHECK_INTERVAL);
            }
        }
    };

    public AudioPlayer() {
        mediaPlayer.setOnCompletionListener(mp -> onRangeEnd());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            notifyError(new IllegalStateException("MediaPlayer error " + what + "/" + extra));
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and thus onRangeEnd().
            return true;
        });
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnPlaybackEndListener(OnPlaybackEndListener listener) {
        endListener = listener;
    }

    public void setDataSource(String path) {
        try {
            // reset() comes first so that a player already prepared or playing can take a new
            // source. prepared is cleared so start() and seekTo() wait for prepare() again.
            mediaPlayer.reset();
            prepared = false;
            mediaPlayer.setDataSource(path);
        } catch (Exception e) {
            notifyError(e);
        }
    }

    /** Prepares the file (blocking); false, and the error listener told, when it can't be played. */
    public boolean prepare() {
        try {
            mediaPlayer.prepare();
            prepared = true;
            // Positions the player at the range start so that the first start() begins there.
            mediaPlayer.seekTo(rangeStart);
            return true;
        } catch (Exception e) {
            notifyError(e);
            return false;
        }
    }

    /** Plays only from start to end (ms). */
    public void setPlayRange(int start, int end) {
        // A negative start is clamped to 0, and end is stored as given. The new range takes effect
        // on the next prepare(), start(), seekTo() or loop.
        rangeStart = Math.max(0, start);
        rangeEnd = end;
    }

    public void setRange(Pair<Integer, Integer> range) {
        setPlayRange(range.first, range.second);
    }

    public void setLooping(boolean looping) {
        loop = looping;
    }

    public void setLoop(boolean looping) {
        setLooping(looping);
    }

    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    public void start() {
        if (!prepared) {
            return;
        }
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        // Restarts from rangeStart when the position is before the range, at or past its end, or
        // at the end of the file. For example, with the range 2000..5000, resuming at 5000 goes
        // back to 2000, while resuming at 3500 continues from 3500.
        if (position < rangeStart || (rangeEnd > 0 && position >= rangeEnd)
                || (duration > 0 && position >= duration)) {
            mediaPlayer.seekTo(rangeStart);
        }
        mediaPlayer.start();
        // Removing the poll before posting it keeps a single polling chain even when start() is
        // called twice.
        handler.removeCallbacks(rangeCheck);
        handler.post(rangeCheck);
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
        handler.removeCallbacks(rangeCheck);
    }

    /** Stops and frees the player. */
    public void stop() {
        handler.removeCallbacks(rangeCheck);
        prepared = false;
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException ignored) {
            // not started
        }
        // release() frees the native player while the final field keeps the released object. Later
        // MediaPlayer calls throw IllegalStateException, which isPlaying() turns into false.
        mediaPlayer.release();
    }

    /** Jumps to a position (ms) inside the range. */
    public void seekTo(int msec) {
        if (prepared) {
            // msec is relative to the range: with rangeStart 2000, seekTo(1500) moves to 3500. It
            // is not clamped to rangeEnd; the next poll or start() handles a position past the
            // end.
            mediaPlayer.seekTo(rangeStart + Math.max(0, msec));
        }
    }

    public boolean isPlaying() {
        try {
            // prepared is checked first, so an unprepared or stopped player reports false without
            // querying MediaPlayer.
            return prepared && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Reached from both the poll and MediaPlayer completion. When looping, it seeks back to
     * rangeStart and starts a new poll chain.
     */
    private void onRangeEnd() {
        if (loop) {
            mediaPlayer.seekTo(rangeStart);
            mediaPlayer.start();
            handler.removeCallbacks(rangeCheck);
            handler.post(rangeCheck);
        } else {
            // pause() also removes the poll, so no further range check runs after the end is
            // reported.
            pause();
            if (endListener != null) {
                endListener.onPlaybackEnd(this);
            }
        }
    }

    private void notifyError(Exception e) {
        Logger.warn("AudioPlayer", "audio error: " + e);
        if (errorListener != null) {
            errorListener.onError(this, e);
        }
    }
}
