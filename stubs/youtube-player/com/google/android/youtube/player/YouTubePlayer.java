/* Stand-in for the YouTube Android Player API (not served by any registry): only what the app calls. */
package com.google.android.youtube.player;

/** The player handed out by YouTubePlayerView. */
public interface YouTubePlayer {

    void release();

    void cueVideo(String videoId);

    void loadVideo(String videoId);

    void play();

    void pause();

    boolean isPlaying();

    void seekToMillis(int milliseconds);

    int getCurrentTimeMillis();

    int getDurationMillis();

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    enum PlayerStyle {
        /**
         * Only CHROMELESS is declared; the real PlayerStyle also has DEFAULT and MINIMAL.
         */
        CHROMELESS
    }

    enum ErrorReason {
        /**
         * Only NOT_PLAYABLE is declared; the real ErrorReason lists many more, such as
         * NETWORK_ERROR.
         */
        NOT_PLAYABLE
    }
}
