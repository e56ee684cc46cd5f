/* Stand-in for the YouTube Android Player API (not served by any registry): only what the app calls. */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The real view shows a video streamed by the YouTube app; this one draws nothing and its player
 * only keeps the state of the video it was given (loaded, playing or paused, position by the
 * clock), reporting each change to the listeners as the real player does. Streams have no length
 * here, so the duration is 0.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored and success is reported at once, on the calling thread,
        // whereas the real view first connects to the YouTube app's service and can report
        // failure.
        listener.onInitializationSuccess(this, new StandInPlayer(), false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 16:9 like the real player when the height is left to the view.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static class StandInPlayer implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private String videoId;
        private boolean playing;
        private int positionMs;
        private long playingSince;

        @Override
        public void release() {
            pause();
            videoId = null;
            stateListener = null;
            playbackListener = null;
        }

        @Override
        public void cueVideo(String videoId) {
            load(videoId);
        }

        @Override
        public void loadVideo(String videoId) {
            if (load(videoId)) {
                play();
            }
        }

        private boolean load(String id) {
            pause();
            positionMs = 0;
            videoId = null;
            if (stateListener != null) {
                stateListener.onLoading();
            }
            if (id == null || id.isEmpty()) {
                if (stateListener != null) {
                    stateListener.onError(ErrorReason.NOT_PLAYABLE);
                }
                return false;
            }
            videoId = id;
            if (stateListener != null) {
                stateListener.onLoaded(id);
            }
            return true;
        }

        @Override
        public void play() {
            if (videoId == null || playing) {
                return;
            }
            playing = true;
            playingSince = SystemClock.elapsedRealtime();
            if (positionMs == 0 && stateListener != null) {
                stateListener.onVideoStarted();
            }
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
        }

        @Override
        public void pause() {
            if (!playing) {
                return;
            }
            positionMs = getCurrentTimeMillis();
            playing = false;
            if (playbackListener != null) {
                playbackListener.onPaused();
            }
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void seekToMillis(int milliseconds) {
            positionMs = Math.max(0, milliseconds);
            playingSince = SystemClock.elapsedRealtime();
            if (playbackListener != null) {
                playbackListener.onSeekTo(positionMs);
                if (playing) {
                    playbackListener.onPlaying();
                }
            }
        }

        @Override
        public int getCurrentTimeMillis() {
            // The position grows with the clock without bound and onVideoEnded is never called,
            // unlike the real player at the end of a video.
            return playing ? positionMs + (int) (SystemClock.elapsedRealtime() - playingSince) : positionMs;
        }

        @Override
        public int getDurationMillis() {
            return 0;
        }

        /**
         * The style is ignored here, since nothing is drawn.
         */
        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }
    }
}
