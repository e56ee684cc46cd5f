/*
 * Drives a controller bar's visibility and its progress refresh from one Handler on the main
 * looper. showController() makes the bar visible and posts an immediate progress message, which
 * re-posts itself every getUpdatePlayTime() ms while the bar stays visible and no drag is in
 * progress. It also replaces any pending hide with a new one when it is given a timeout. play()
 * and pause() call the subclass's start() and resetPlayback() and keep the playing flag, and
 * play() then shows the bar through hideAfterDelay(). Subclasses supply the bar view, the progress
 * drawing and the playback state.
 */
package com.dorvito.screen.recorder.main.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A player view with a controller bar: while the controller shows, the subclass's progress is
 * refreshed every getUpdatePlayTime() ms; a playing video hides the controller after three
 * seconds, and a tap shows it again.
 */
public abstract class BaseMediaController extends FrameLayout {
    /**
     * showController() removes each message before sending it again, so repeated calls leave one
     * pending hide and one progress chain.
     */
    private static final int MSG_HIDE = 1;
    private static final int MSG_UPDATE_PROGRESS = 2;
    private static final int HIDE_DELAY = 3000;

    /** Told when the controller shows (VISIBLE) or hides (INVISIBLE). */
    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);

        /**
         * Lets a listener be driven as setVisibility(...); it only forwards, and this class itself
         * calls onVisibilityChanged directly.
         */
        default void setVisibility(int visibility) {
            onVisibilityChanged(visibility);
        }
    }

    /** The subclass's playback state. */
    protected int state;
    /** The user drags the seek bar. */
    protected boolean seeking;
    /** Set by play() and pause(), and kept up while the progress refreshes. */
    protected boolean playing;
    protected ControllerVisibilityListener visibilityListener;

    /**
     * The Handler is bound to the main looper, so fadeOut(), updateProgress() and the visibility
     * check run on the UI thread whichever thread posted the message. Each progress message
     * re-posts itself only while the bar is visible and no drag is in progress. Hiding the bar or
     * starting a drag therefore ends the chain until showController() starts it again.
     */
    protected final Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE) {
                fadeOut();
            } else if (msg.what == MSG_UPDATE_PROGRESS) {
                updateProgress();
                playing = isPlaying();
                View controller = getMediaController();
                if (!seeking && controller != null && controller.getVisibility() == VISIBLE) {
                    sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, getUpdatePlayTime());
                }
            }
        }
    };

    public BaseMediaController(Context context) {
        this(context, null);
    }

    public BaseMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Any tap shows the bar and schedules a hide after three seconds, whether or not the video
        // plays.
        setOnClickListener(v -> showController(HIDE_DELAY));
    }

    public abstract boolean isPlaying();

    /** Starts playback. */
    public abstract void start();

    /** Pauses playback and shows the controller. */
    public abstract void resetPlayback();

    /** Shows the current position on the controller. */
    protected abstract void updateProgress();

    /** The controller bar, or null before there is one. */
    protected abstract View getMediaController();

    /** The controller was hidden. */
    public void onControllerHidden() {
    }

    /** How often the progress refreshes, in ms. */
    protected int getUpdatePlayTime() {
        return 1000;
    }

    /**
     * playing is set only after start() returns. hideAfterDelay() then asks isPlaying(), so the
     * three-second hide is scheduled only if the subclass already reports playback.
     */
    public void play() {
        start();
        playing = true;
        hideAfterDelay();
    }

    /**
     * The handler is left alone here, so a hide or progress message that is already queued still
     * runs after pausing.
     */
    public void pause() {
        resetPlayback();
        playing = false;
    }

    /** Shows the controller and refreshes the progress; hides it after timeout ms unless 0. */
    public void showController(int timeout) {
        // fadeIn() comes first so that the progress message, handled later on the looper, sees a
        // visible bar and keeps re-posting.
        fadeIn();
        progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
        progressHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        // Any earlier hide is dropped, so a timeout of 0 keeps the bar up until a later call that
        // passes a timeout.
        progressHandler.removeMessages(MSG_HIDE);
        if (timeout > 0) {
            progressHandler.sendEmptyMessageDelayed(MSG_HIDE, timeout);
        }
    }

    /** Shows the controller, hidden again after three seconds while playing. */
    public void hideAfterDelay() {
        // For example, while playing this is showController(3000) and the bar hides after 3 s;
        // while paused it is showController(0) and the bar stays shown.
        showController(isPlaying() ? HIDE_DELAY : 0);
    }

    /**
     * Does nothing while getMediaController() returns null. It tells the listener on every call,
     * even when the bar was already visible.
     */
    protected void fadeIn() {
        View controller = getMediaController();
        if (controller != null) {
            controller.setVisibility(VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(VISIBLE);
            }
        }
    }

    /**
     * A drag in progress keeps the bar shown, and the hide that fired is then not retried.
     * onControllerHidden() runs only when the bar actually hides.
     */
    protected void fadeOut() {
        View controller = getMediaController();
        if (controller != null && !seeking) {
            controller.setVisibility(INVISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(INVISIBLE);
            }
            onControllerHidden();
        }
    }

    public void setOnControllerVisibilityChangeListener(ControllerVisibilityListener listener) {
        visibilityListener = listener;
    }

    /** Lays the player out again (e.g. after a rotation). */
    public void refreshLayout() {
        requestLayout();
        // updateProgress() is called directly rather than through the handler, so it neither
        // starts nor restarts the periodic refresh.
        updateProgress();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops every pending hide and progress message so none runs on a detached view; the chain
        // restarts only through showController().
        progressHandler.removeCallbacksAndMessages(null);
    }
}
