/*
 * Wraps one MediaPlayer behind a process-wide instance so only one preview sounds at once. play
 * stops any current player, then prepares a new one asynchronously and starts it when ready.
 * Completion, errors and stop all go through releasePlayer, which clears the player, path and
 * listener together. Callbacks compare their MediaPlayer with the current one, so events from a
 * replaced player are dropped. checkSupport stands apart: it probes a file for an audio track on a
 * background thread and answers on the UI thread.
 */
package com.dorvito.screen.recorder.main.picture.picker.widget;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.IOException;

/**
 * Plays one music preview at a time (a local file or an http url). Every state change goes to the
 * listener of the current play() call; stop() reports onStopped before it returns.
 */
public class MusicPlayer {
    private static final String TAG = "MusicPlayer";

    /** The data source could not be opened. */
    public static final int ERROR_SOURCE = 1;
    /** A remote source failed while streaming. */
    public static final int ERROR_NETWORK = 8;
    /** The player could not decode the source. */
    public static final int ERROR_FORMAT = 10;

    private static MusicPlayer instance;

    private MediaPlayer mediaPlayer;
    /**
     * Non-null only while mediaPlayer is; isPlaying matches against it.
     */
    private String playingPath;
    private PlayerListener listener;

    private MusicPlayer() {
    }

    public static synchronized MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public boolean isPlaying(String path) {
        // True from play() onward, including while the source is still preparing.
        return mediaPlayer != null && TextUtils.equals(path, playingPath);
    }

    public void play(String path, PlayerListener playerListener) {
        // The previous listener receives onStopped before this call takes over.
        stop();
        listener = playerListener;
        playingPath = path;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            // A player replaced or released in the meantime is ignored.
            if (mp != mediaPlayer) {
                return;
            }
            if (listener != null) {
                listener.onPrepared();
            }
            mp.start();
            if (listener != null) {
                listener.onPlaying();
            }
        });
        player.setOnCompletionListener(mp -> {
            if (mp != mediaPlayer) {
                return;
            }
            // Saved before releasePlayer clears the field, so the listener is told after the
            // player is gone and may start a new play from the callback.
            PlayerListener l = listener;
            releasePlayer();
            if (l != null) {
                l.onCompleted();
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) {
                // Any path starting with "http", https included, counts as remote; only an I/O
                // failure there is a network error, everything else a format error.
                boolean remote = playingPath != null && playingPath.startsWith("http");
                notifyError("what:" + what + " extra:" + extra,
                        remote && extra == MediaPlayer.MEDIA_ERROR_IO ? ERROR_NETWORK : ERROR_FORMAT);
            }
            // Returning true marks the error handled, so MediaPlayer does not follow it with a
            // completion callback.
            return true;
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Logger.w(TAG, "cannot play " + path, e);
            // Reported synchronously, so the listener hears onError before play returns.
            notifyError(String.valueOf(e.getMessage()), ERROR_SOURCE);
        }
    }

    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        PlayerListener l = listener;
        releasePlayer();
        if (l != null) {
            l.onStopped();
        }
    }

    public void release() {
        // Releases without telling the listener.
        releasePlayer();
    }

    /**
     * Looks for an audio track off the main thread and answers on it: the track's MIME type when
     * one exists, else the reason it was not found.
     */
    public void checkSupport(final String path, final SupportCallback callback) {
        ThreadUtils.runInBackground(() -> {
            boolean support = false;
            String type = "no_audio_track";
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
                // The first audio track wins; its MIME type is the answer.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        support = true;
                        type = mime;
                        break;
                    }
                }
            } catch (Exception e) {
                // Any failure to open or read the file gives a negative answer carrying the
                // exception message.
                type = "unreadable:" + e.getMessage();
            } finally {
                extractor.release();
            }
            final boolean isSupport = support;
            final String result = type;
            ThreadUtils.runOnUiThread(() -> callback.onChecked(isSupport, result));
        });
    }

    private void notifyError(String info, int type) {
        PlayerListener l = listener;
        releasePlayer();
        if (l != null) {
            l.onError(info, type);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            // Cleared first, so callbacks from this player that arrive later fail the identity
            // check.
            mediaPlayer = null;
            try {
                // reset can throw in some states; the player is released regardless.
                player.reset();
            } catch (IllegalStateException ignored) {
            }
            player.release();
        }
        playingPath = null;
        listener = null;
    }

    public interface PlayerListener {
        void onPrepared();

        void onPlaying();

        void onStopped();

        void onCompleted();

        void onError(String errInfo, int type);
    }

    public interface SupportCallback {
        void onChecked(boolean isSupport, String type);
    }
}
