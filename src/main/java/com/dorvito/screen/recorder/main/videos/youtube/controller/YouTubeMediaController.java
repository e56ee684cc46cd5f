/*
 * Player control overlay with play/pause, full-screen and back buttons, a seek bar with current
 * and total time, and optional previous/next buttons with an auto-next countdown. setContentLayout
 * inflates a layout into this view and binds its views; it must be called before any setter that
 * touches those views. Most clicks pass through one onClick that first reports an interaction,
 * then calls the listener stored for that control. The countdown advances by posted 20 ms ticks
 * until it switches, and hideAutoNextTip, also run on detach, cancels it. Switches go to a
 * VideoSwitchListener with a direction and a reason code.
 */
package com.dorvito.screen.recorder.main.videos.youtube.controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;

/**
 * Player control overlay whose views come from the layout given to setContentLayout. The auto-next
 * views are optional, and every use of them checks autoNextTipContainer first.
 */
public class YouTubeMediaController extends FrameLayout implements View.OnClickListener, PlayerController {

    private View contentLayout;
    private ImageView pauseButton;
    private ImageView fullScreenButton;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View lastButton;
    private View nextButton;
    /**
     * Title and thumbnail of the upcoming video, filled by showAutoNextTip.
     */
    private TextView nextVideoTitle;
    private ImageView nextVideoThumb;

    /**
     * These listeners are read at click time, so they can be set or changed at any point after
     * setContentLayout.
     */
    private OnClickListener backClickListener;
    private OnClickListener fullScreenClickListener;
    private OnClickListener interactListener;
    private VideoSwitchListener videoSwitchListener;
    /**
     * Hidden while the auto-next tip shows and shown again when it hides.
     */
    private View playingContainer;
    private View autoNextTipContainer;
    /**
     * Runs from 0 to 5000 during a countdown; tapping it switches at once.
     */
    private CircleProgressBar countdownProgress;
    private OnClickListener autoNextCancelListener;

    public YouTubeMediaController(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (contentLayout != null) {
            bindViews();
        }
    }

    public void setContentLayout(int layoutId) {
        // Replaces any earlier content and looks up every view again. The layout must contain the
        // pause, full-screen, seek bar, time and back ids. The auto-next ids are needed only
        // together with the tip container.
        removeAllViews();
        // Inflates into this view itself, so the layout's root becomes its child.
        inflate(getContext(), layoutId, this);
        bindViews();
    }

    private void bindViews() {
        pauseButton = (ImageView) findViewById(R.id.media_controller_pause);
        fullScreenButton = (ImageView) findViewById(R.id.media_controller_full_screen);
        progressSeekBar = (SeekBar) findViewById(R.id.media_controller_progress);
        currentTimeView = (TextView) findViewById(R.id.media_controller_cur_time);
        totalTimeView = (TextView) findViewById(R.id.media_controller_total_time);

        // Required whenever the tip container exists, since showing and hiding the tip toggle it.
        playingContainer = findViewById(R.id.media_controller_playing_container);

        autoNextTipContainer = findViewById(R.id.media_controller_auto_next_tip_container);
        if (autoNextTipContainer != null) {
            countdownProgress = (CircleProgressBar) findViewById(R.id.media_controller_countdown_progress);
            lastButton = findViewById(R.id.media_controller_last);
            nextButton = findViewById(R.id.media_controller_next);
            nextVideoTitle = (TextView) findViewById(R.id.next_video_title);
            nextVideoThumb = (ImageView) findViewById(R.id.next_video_thumb);

            // All four auto-next controls share this class's onClick, which tells them apart by
            // id.
            lastButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);
            countdownProgress.setOnClickListener(this);
            findViewById(R.id.media_controller_cancel_btn).setOnClickListener(this);

            // Touches on the tip are swallowed so they do not reach the player controls beneath
            // it.
            autoNextTipContainer.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        // The play button is not routed through onClick; setPlayClickListener attaches its
        // listener directly, so those taps skip notifyInteract.
        fullScreenButton.setOnClickListener(this);
        findViewById(R.id.media_controller_back).setOnClickListener(this);

        // The seek bar works in thousandths of the duration; updateProgress scales to this range.
        progressSeekBar.setMax(1000);
    }

    @Override
    public void setPlaying(boolean isPlaying) {
        // Shows the pause icon while playing and the play icon otherwise.
        pauseButton.setImageResource(isPlaying
                ? R.drawable.durec_media_controller_pause_selector
                : R.drawable.durec_media_controller_play_selector);
    }

    public void setFullScreen(boolean isFullScreen) {
        // The reversed icon is shown while in full screen.
        fullScreenButton.setImageResource(isFullScreen
                ? R.drawable.durec_youtube_player_full_screen_reverse_selector
                : R.drawable.durec_youtube_player_full_screen_selector);
    }

    public void setPlayButtonVisible(boolean visible) {
        // INVISIBLE keeps the button's layout space, so the other controls do not shift.
        pauseButton.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setPlayClickListener(OnClickListener listener) {
        pauseButton.setOnClickListener(listener);
    }

    public void setFullscreenClickListener(OnClickListener listener) {
        fullScreenClickListener = listener;
    }

    /**
     * Both show and hide always return true; hide uses GONE, so the hidden overlay takes no layout
     * space.
     */
    public boolean show() {
        setVisibility(VISIBLE);
        return true;
    }

    public boolean hide() {
        setVisibility(GONE);
        return true;
    }

    public void setOnVideoSwitchListener(VideoSwitchListener listener) {
        videoSwitchListener = listener;
    }

    public void setOnAutoNextCancelClickListener(OnClickListener listener) {
        autoNextCancelListener = listener;
    }

    @Override
    public void setDurationTime(String durationTime) {
        totalTimeView.setText(durationTime);
    }

    @Override
    public void setCurrentTime(String displayTime) {
        currentTimeView.setText(displayTime);
    }

    @Override
    public void updateProgress(int current, int duration) {
        int seekBarProgress = 0;
        if (current > 0 && duration > 0) {
            // For example, 30,000 of 120,000 gives 250. Dividing in float first avoids int
            // overflow from multiplying by 1000. Non-positive inputs show 0.
            seekBarProgress = (int) (1f * current / duration * 1000);
        }
        progressSeekBar.setProgress(seekBarProgress);
    }

    /**
     * Ignored without a tip container, because the buttons are only bound in that case.
     */
    public void setNavButtonsVisible(boolean lastVisible, boolean nextVisible) {
        if (autoNextTipContainer != null) {
            lastButton.setVisibility(lastVisible ? VISIBLE : GONE);
            nextButton.setVisibility(nextVisible ? VISIBLE : GONE);
        }
    }

    // Advances the countdown every 20 ms and switches to the next video once it completes
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against the runnable running in a layout without a tip.
            if (autoNextTipContainer == null) {
                return;
            }

            float p = countdownProgress.getProgress();
            // The loop stops without rescheduling once the tip is hidden.
            if (autoNextTipContainer.getVisibility() != VISIBLE) {
                return;
            }

            // 5000 matches the max set in showAutoNextTip. At 20 per 20 ms tick, the countdown
            // lasts about 5 seconds, or 250 ticks.
            if (p >= 5000) {
                // The tip is hidden after the switch is reported, which also removes any pending
                // tick.
                if (videoSwitchListener != null) {
                    // Reason 4 means the countdown finished. The click paths use 1 for previous, 2
                    // for next and 3 for tapping the countdown.
                    videoSwitchListener.onVideoSwitch(true, 4);
                }
                hideAutoNextTip();
            } else {
                // Each tick adds 20 and reschedules itself; for example, from 4980 a tick sets
                // 5000 and the following tick switches.
                countdownProgress.setProgress(p + 20);
                postDelayed(this, 20);
            }
        }
    };

    /**
     * Does nothing without a tip container. Otherwise it resets the countdown, fills the title and
     * thumbnail, shows the tip and starts the tick loop.
     */
    public void showAutoNextTip(String title, String imgUrl) {
        if (autoNextTipContainer == null) {
            return;
        }

        playingContainer.setVisibility(GONE);

        countdownProgress.setProgress(0);
        countdownProgress.setMax(5000);

        nextVideoTitle.setText(title);

        // The same drawable serves as placeholder and error image.
        ImageLoader.with(getContext()).load(imgUrl)
                .placeholder(com.calrevel.R.drawable.notification_bg_normal)
                .error(com.calrevel.R.drawable.notification_bg_normal)
                .into(nextVideoThumb);

        autoNextTipContainer.setVisibility(VISIBLE);

        // The first tick runs 20 ms after the tip appears.
        postDelayed(countdownRunnable, 20);
    }

    public void hideAutoNextTip() {
        if (autoNextTipContainer == null) {
            return;
        }

        // Restores the playing controls hidden by showAutoNextTip.
        playingContainer.setVisibility(VISIBLE);

        autoNextTipContainer.setVisibility(GONE);
        // Removing the pending tick means a hidden tip can no longer trigger a switch.
        removeCallbacks(countdownRunnable);
    }

    /**
     * The listener sees progress in the 0 to 1000 range set in bindViews.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        progressSeekBar.setOnSeekBarChangeListener(listener);
    }

    @Override
    public void setControllerButtonsEnabled(boolean enabled) {
        // Only play and seeking are toggled; navigation, back and full-screen stay enabled.
        pauseButton.setEnabled(enabled);
        progressSeekBar.setEnabled(enabled);
    }

    public void setOnBackClickListener(OnClickListener listener) {
        backClickListener = listener;
    }

    public void setInteractListener(OnClickListener listener) {
        interactListener = listener;
    }

    /**
     * Callable from subclasses to report their own interactions through the same listener.
     */
    protected void notifyInteract(View view) {
        if (interactListener != null) {
            interactListener.onClick(view);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the countdown when the view leaves the window, so no tick runs on a detached view.
        hideAutoNextTip();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on key-up only when a back listener is set. In that case the listener
        // receives a null view.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && backClickListener != null) {
            backClickListener.onClick(null);
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click is reported as an interaction before it is handled, including clicks the
        // throttle then drops.
        notifyInteract(v);

        // Clicks on ids not listed here are ignored after being reported.
        switch (v.getId()) {

            case R.id.media_controller_last:
                // Previous and next share one throttle. A tap on either within 1000 ms of the last
                // allowed tap is ignored.
                if (clickThrottle.allowAction() && videoSwitchListener != null) {
                    // next false marks a backward switch; only this button sends it.
                    videoSwitchListener.onVideoSwitch(false, 1);
                }
                break;

            case R.id.media_controller_next:
                // Next also hides the tip, so a manual next during the countdown cannot be
                // followed by an automatic switch.
                if (clickThrottle.allowAction()) {
                    if (videoSwitchListener != null) {
                        videoSwitchListener.onVideoSwitch(true, 2);
                    }
                    hideAutoNextTip();
                }
                break;

            case R.id.media_controller_countdown_progress:
                // Tapping the countdown is not throttled and switches immediately.
                if (videoSwitchListener != null) {
                    videoSwitchListener.onVideoSwitch(true, 3);
                }
                hideAutoNextTip();
                break;

            // Cancel calls its own listener rather than the switch listener, then hides the tip,
            // which stops the countdown.
            case R.id.media_controller_cancel_btn:
                if (autoNextCancelListener != null) {
                    autoNextCancelListener.onClick(v);
                }
                hideAutoNextTip();
                break;

            // Here the listener receives the clicked view, unlike the back-key path.
            case R.id.media_controller_back:
                if (backClickListener != null) {
                    backClickListener.onClick(v);
                }
                break;

            // Only reports the click; the icon changes only when setFullScreen is called.
            case R.id.media_controller_full_screen:
                if (fullScreenClickListener != null) {
                    fullScreenClickListener.onClick(v);
                }
                break;

            default:
                break;
        }
    }

    private ClickThrottle clickThrottle = new ClickThrottle();

    private class ClickThrottle {
        /**
         * -1 means no click has been allowed yet, so the first tap always passes.
         */
        private long lastClickTime = -1;

        /**
         * For example, taps at 0, 600 and 1200 ms allow the first and third; a dropped tap does
         * not update lastClickTime, so 1200 is measured from 0.
         */
        private boolean allowAction() {
            long currentTime = System.currentTimeMillis();
            if (lastClickTime != -1 && (currentTime - lastClickTime) < 1000) {
                return false;
            } else {
                lastClickTime = currentTime;
                return true;
            }
        }
    }

    public interface VideoSwitchListener {
        void onVideoSwitch(boolean next, int reason);
    }
}
