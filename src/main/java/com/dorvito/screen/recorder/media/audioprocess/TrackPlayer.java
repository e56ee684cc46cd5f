/*
 * Wraps one MediaPlayer to preview a track from a start point, with an optional loop range.
 * prepare() builds a new player from the stored path and volume. start() seeks to the start time,
 * plays, and begins a check that runs every 50 ms on the main looper. That check jumps back to the
 * range start once playback passes the range end. pause() and stop() cancel the check, and stop()
 * also frees the player, so prepare() must run again before the next start().
 */
package com.dorvito.screen.recorder.media.audioprocess;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

/**
 * Plays one music track for previews, limited to a range (in milliseconds) that it repeats.
 */
public class TrackPlayer {

    public interface OnTrackPreparedListener {
        void onPrepared(TrackPlayer player);
    }

    public interface OnTrackErrorListener {
        void onError(TrackPlayer player, Exception e);
    }

    private static final long CHECK_INTERVAL_MS = 50;
    private MediaPlayer player;
    private String path;
    private float volume = 1f;
    /**
     * Loop bounds as (first, second) in milliseconds; ignored unless second is greater than first.
     */
    private Pair<Integer, Integer> range;
    private long startTimeMs;
    private OnTrackPreparedListener preparedListener;
    private OnTrackErrorListener errorListener;
    /**
     * Posts to the main looper, so rangeCheck always runs on the UI thread whichever thread called
     * start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable rangeCheck = new Runnable() {
        @Override
        public void run() {
            MediaPlayer p = player;
            // Returning without reposting is what ends the check chain once playback stops or the
            // player is gone.
            if (p == null || !isPlaying()) {
                return;
            }
            // Looping works by polling, so it can pass the end by up to one interval: with range
            // (10000, 20000), a check at position 20030 seeks back to 10000.
            if (range != null && range.second > range.first && p.getCurrentPosition() >= range.second) {
                p.seekTo(range.first);
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    public void setOnPreparedListener(OnTrackPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(OnTrackErrorListener listener) {
        errorListener = listener;
    }

    public void setDataSource(String path) {
        this.path = path;
    }

    /**
     * Opens the track; true when it can play. Runs synchronously, so call it off the UI thread.
     */
    public synchronized boolean prepare() {
        // Frees any earlier player so that each prepare() begins with a new MediaPlayer.
        release();
        try {
            MediaPlayer p = new MediaPlayer();
            p.setDataSource(path);
            p.setVolume(volume, volume);
            // Playback errors reach the listener as a RuntimeException holding the what/extra
            // codes; returning true tells MediaPlayer the error was handled.
            p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    notifyError(new RuntimeException("MediaPlayer error " + what + "/" + extra));
                    return true;
                }
            });
            p.prepare();
            // Assigned only after a successful prepare, so a failed attempt leaves player null and
            // start() then does nothing.
            player = p;
        } catch (Exception e) {
            notifyError(e);
            return false;
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
        return true;
    }

    private void notifyError(Exception e) {
        if (errorListener != null) {
            errorListener.onError(this, e);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public void setRange(Pair<Integer, Integer> range) {
        this.range = range;
    }

    /** Where the next start() begins, in milliseconds. */
    public void setStartTime(long startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    /** Playback speed, e.g. 2 for twice as fast. */
    public void setSpeed(float speed) {
        // Unlike volume, the speed is not stored, so it only affects the current MediaPlayer and
        // must be set again after each prepare(); below API 23 or with speed 0 or less it does
        // nothing.
        if (player != null && speed > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PlaybackParams params = player.getPlaybackParams().setSpeed(speed);
                player.setPlaybackParams(params);
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void start() {
        if (player == null) {
            return;
        }
        // Every start() begins at the start time, so starting after pause() jumps back there
        // rather than continuing.
        player.seekTo((int) startTimeMs);
        player.start();
        // Removing first keeps a single check chain when start() is called twice.
        handler.removeCallbacks(rangeCheck);
        handler.postDelayed(rangeCheck, CHECK_INTERVAL_MS);
    }

    public synchronized void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        handler.removeCallbacks(rangeCheck);
    }

    public synchronized void stop() {
        handler.removeCallbacks(rangeCheck);
        release();
    }

    public boolean isPlaying() {
        MediaPlayer p = player;
        try {
            return p != null && p.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** The play position in milliseconds. */
    public long getCurrentTime() {
        MediaPlayer p = player;
        return p != null ? p.getCurrentPosition() : 0;
    }

    private void release() {
        if (player != null) {
            try {
                // stop() is not valid in every MediaPlayer state; the exception is ignored so
                // release() still runs.
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
    }
}
