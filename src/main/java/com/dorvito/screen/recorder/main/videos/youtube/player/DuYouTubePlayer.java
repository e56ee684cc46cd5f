/*
 * Wraps a YouTube player with a controller view placed in its own application window through
 * WindowManager, not as a child of this view. The window is sized to the player's height when
 * windowed and to the full screen in fullscreen. Player state changes flow into onStateChanged,
 * which decides play-button visibility and whether playbackCallback may auto-hide the controls.
 * playbackCallback's show and hide then toggle the window's touchability and, in fullscreen,
 * report visibility to a listener. createControllerView must run before any method that touches
 * mediaController, and onDetachedFromWindow removes the window again.
 */
package com.dorvito.screen.recorder.main.videos.youtube.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.youtube.network.PlaybackCallback;
import com.dorvito.screen.recorder.main.videos.youtube.controller.YouTubeMediaController;
import com.dorvito.screen.recorder.main.videos.youtube.controller.PlayerController;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * Custom YouTubePlayer
 */
public class DuYouTubePlayer extends BaseYouTubePlayer {

    /**
     * Null until createControllerView assigns it; the same instance is added to the window manager
     * and returned to the base class.
     */
    YouTubeMediaController mediaController;
    /** The WindowManager used to display objects. */
    private WindowManager mWindowManager;
    /** Layout params of the controller window. */
    private WindowManager.LayoutParams controllerParams;
    /** YouTube video is buffering **/
    private boolean isBuffering;
    /** YouTube back callback  **/
    private View.OnClickListener onBackClickListener;
    private View.OnClickListener onPlayClickListener;
    private View.OnClickListener onFullscreenClickListener;
    private ControllerVisibilityListener visibilityListener;
    /**
     * show and hide return true only when the controller itself reports a change and the window
     * update goes through; any exception thrown on the way is swallowed inside makeFocusable or
     * makeUnfocusable and turns into false.
     */
    protected PlaybackCallback playbackCallback = new PlaybackCallback() {

        @Override
        public boolean show() {
            if(makeFocusable(_fullscreen)){
                return true;
            }
            return false;
        }

        @Override
        public boolean hide() {
            if(makeUnfocusable(_fullscreen)){
                return true;
            }
            return false;
        }
    };
    /**
     * Null before the first state change, so the transition checks in onStateChanged that compare
     * against it cannot match on that first call.
     */
    private PlayState lastState;
    /**
     * Passed to show and hide to pick the window height and to decide whether the visibility
     * listener is told.
     */
    private boolean _fullscreen;

    public DuYouTubePlayer(Context context) {
        this(context, null);
    }

    public DuYouTubePlayer(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public DuYouTubePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        // Auto-hide starts off and the controls start hidden; if hideNow reaches hide() before a
        // controller exists, the null dereference in makeUnfocusable is caught and false is
        // returned.
        playbackCallback.setAutoHideEnabled(false);
        playbackCallback.hideNow();

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only windowed mode tracks the player's height; in fullscreen makeFocusable sets
                // MATCH_PARENT instead, and this listener must not shrink it back.
                if (!_fullscreen) {
                    // controllerParams is assigned before mediaController in
                    // createControllerView, so it is non-null here.
                    if (mediaController != null)
                        if (controllerParams.height != getHeight()) {
                            controllerParams.height = getHeight();
                            mWindowManager.updateViewLayout(mediaController, controllerParams);
                        }
                }
            }
        });
    }

    /**
     * Create controller child view.
     * Subclass can override layout by calling {@link YouTubeMediaController#setContentLayout(int)}
     */
    protected YouTubeMediaController createController(){
        YouTubeMediaController mediaController = new YouTubeMediaController(getContext());
        mediaController.setContentLayout(R.layout.video_controller);
        return mediaController;
    }

    @Override
    protected final PlayerController createControllerView(Context context) {
        // A freshly built controller starts in windowed mode, which re-enables the height tracking
        // in the layout listener.
        _fullscreen = false;
        YouTubeMediaController mediaController = createController();
        mediaController.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackCallback.hideNow();
            }
        });
        mediaController.setOnBackClickListener(onBackClickListener);
        // Matches what onStateChanged would set, so a controller built mid-buffer does not show a
        // play button.
        if(isBuffering){
            mediaController.setPlayButtonVisible(false);
        }else {
            mediaController.setPlayButtonVisible(true);
        }
        // The stored listeners are reattached here, so listeners set earlier survive a rebuilt
        // controller.
        mediaController.setPlayClickListener(onPlayClickListener);
        mediaController.setOnSeekBarChangeListener(seekBarChangeListener);
        mediaController.setFullscreenClickListener(onFullscreenClickListener);
        mediaController.setInteractListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackCallback.refresh();
            }
        });

        controllerParams = createLayoutParams();
        this.mediaController = mediaController;
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // The controller becomes a separate window above the activity; it must be removed
        // explicitly, which onDetachedFromWindow does.
        mWindowManager.addView(mediaController, controllerParams);
        return mediaController;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        super.setFullscreen(fullscreen);
        makeUnfocusable(!fullscreen);
        mediaController.setFullScreen(fullscreen);
        this._fullscreen = fullscreen;
        playbackCallback.refresh();
    }

    /**
     * Shows the controls as a tap does; auto-hide then hides them again.
     */
    public void showController() {
        playbackCallback.refresh();
    }

    @Override
    public void play() {
        super.play();
        playbackCallback.hideNow();
    }

    /**
     * Cretae layout param for controller view.
     */
    private WindowManager.LayoutParams createLayoutParams(){
        // Both dimensions start as MATCH_PARENT; the height is later overwritten by the layout
        // listener and by makeFocusable. FLAG_NOT_TOUCH_MODAL lets touches outside the window
        // reach the windows behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                // Fill the screen
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,

                // Application window
                WindowManager.LayoutParams.TYPE_APPLICATION,

                // Don't let it grab the input focus
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,

                // Make transparent
                PixelFormat.TRANSLUCENT
        );
        // Replaces the TRANSLUCENT format passed to the constructor.
        params.format = PixelFormat.RGBA_8888;
        // Anchors the window to the top-left corner; windowAnimations 0 shows and hides it without
        // any animation.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.windowAnimations = 0;
        return params;
    }

    /**
     * Only edits the stored flags; the window picks them up at the next updateViewLayout call from
     * the layout listener, makeFocusable or makeUnfocusable. Does nothing when no controller
     * window has been created yet.
     */
    protected void setControllerFocusable(boolean isFocusable){
        if(controllerParams == null){
            return;
        }
        if(isFocusable){
            controllerParams.flags &= ~ WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }else {
            controllerParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
    }

    /**
     * Makes the window touchable and sizes it. For example, a windowed player 600 px tall gives
     * height 600, while fullscreen gives MATCH_PARENT. The listener hears true only in fullscreen.
     */
    private boolean makeFocusable(boolean isFullscreen){
        try {
            if (mediaController.show()) {
                controllerParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                controllerParams.height = isFullscreen ? WindowManager.LayoutParams.MATCH_PARENT:getHeight();
                mWindowManager.updateViewLayout(mediaController, controllerParams);
                if(isFullscreen){

                    if(visibilityListener != null){
                        visibilityListener.onVisibilityChanged(true);
                    }
                }
                return true;
            }
        }catch (Exception ignored){}
        return false;
    }

    /**
     * Sets FLAG_NOT_TOUCHABLE so touches pass through the hidden controller to what lies beneath.
     * The height is left as it was. The listener hears false only when the argument is true.
     */
    private boolean makeUnfocusable(boolean fullscreen){
        try {
            if (mediaController.hide()) {
                controllerParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                mWindowManager.updateViewLayout(mediaController, controllerParams);
                if(fullscreen){
                    if(visibilityListener != null){
                        visibilityListener.onVisibilityChanged(false);
                    }
                }
                return true;
            }
        }catch (Exception ignored){}
        return false;
    }

    /**
     * Re-assign the callback that used to handle back click event
     *
     * @param onBackClickListener the back click listener should be called when back button is pressed
     */
    public void setOnBackClickListener(View.OnClickListener onBackClickListener){
        // These setters dereference mediaController, so they must run after createControllerView.
        this.onBackClickListener = onBackClickListener;
        mediaController.setOnBackClickListener(this.onBackClickListener);
    }

    public void setOnPlayClickListener(View.OnClickListener listener){
        this.onPlayClickListener = listener;
        mediaController.setPlayClickListener(this.onPlayClickListener);
    }

    public void setOnFullscreenClickListener(View.OnClickListener listener){
        this.onFullscreenClickListener = listener;
        mediaController.setFullscreenClickListener(this.onFullscreenClickListener);
    }

    /**
     * Read only inside makeFocusable and makeUnfocusable, and null is allowed.
     */
    public void setOnControllerVisibilityListener(ControllerVisibilityListener listener){
        this.visibilityListener = listener;
    }

    /**
     * Forwarded straight to the current controller without being stored, so unlike the back, play
     * and fullscreen listeners it is not carried over to a controller built later.
     */
    public void setOnVideoSwitchListener(YouTubeMediaController.VideoSwitchListener listener){
        mediaController.setOnVideoSwitchListener(listener);
    }


    /**
     * Like the video switch listener, this is not stored and is lost if the controller is rebuilt.
     */
    public void setOnAutoNextCancelClickListener(View.OnClickListener listener) {
        mediaController.setOnAutoNextCancelClickListener(listener);
    }

    /**
     * Set video controls view visibility
     */
    public void setControlsVisible(boolean suggestionVisible, boolean loadingVisible){
        mediaController.setNavButtonsVisible(suggestionVisible, loadingVisible);
    }

    public void setVideoInfo(String title, String author) {
        mediaController.showAutoNextTip(title, author);
    }

    @Override
    public void cueVideo(String videoId) {
        super.cueVideo(videoId);
        // The play button stays hidden until onStateChanged or onInitializationResult shows it
        // again.
        mediaController.setPlayButtonVisible(false);
    }

    @Override
    public void loadVideo(String videoId) {
        super.loadVideo(videoId);
        mediaController.setPlayButtonVisible(false);
    }

    @Override
    public void stop() {
        super.stop();
        mediaController.setPlayButtonVisible(false);
    }

    @Override
    public void onInitializationResult(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        super.onInitializationResult(provider, result);
        mediaController.setPlayButtonVisible(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hides the controls first, then drops pending callback messages so none touch the window
        // after removal. An IllegalStateException from the removal is ignored.
        makeUnfocusable(_fullscreen);
        playbackCallback.removeCallbacksAndMessages(null);
        try {
            mWindowManager.removeViewImmediate(mediaController);
        }catch (IllegalStateException e){
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onErrorOccurred(YouTubePlayer.ErrorReason reason) {
        super.onErrorOccurred(reason);
        // After an error, the play button is shown and auto-hide is turned off so the controls
        // stay on screen.
        mediaController.setPlayButtonVisible(true);
        playbackCallback.setAutoHideEnabled(false);
        playbackCallback.refresh();
    }

    @Override
    protected void onStateChanged(PlayState state) {
        Logger.debug("CustomYouTubePlayer", "lastState:"+lastState+" ,currentState:"+state);
        // && binds tighter than ||, so auto-hide is enabled for STOP→BUFFERING, PAUSED→PLAYING, or
        // any LOADED. For example, PAUSED→PLAYING enables auto-hide and, via the check below,
        // shows the play button.
        if (lastState == PlayState.STOP && state == PlayState.BUFFERING || lastState == PlayState.PAUSED && state == PlayState.PLAYING || state == PlayState.LOADED) {
            playbackCallback.setAutoHideEnabled(true);
            playbackCallback.refresh();
        }
        // Runs after the block above, so a paused, stopped or idle player always ends with
        // auto-hide off.
        if(state == PlayState.PAUSED || state == PlayState.STOP || state == PlayState.IDLE){
            playbackCallback.setAutoHideEnabled(false);
            playbackCallback.refresh();
        }

        if(state == PlayState.BUFFERING){
            isBuffering = true;
        }else {
            isBuffering = false;
        }

        // For example, LOADING→STOP turns auto-hide off above and hides the play button here.
        // LOADED hides it only when autoplay is on.
        if(state == PlayState.SEEKING || state == PlayState.BUFFERING || state == PlayState.LOADING || state == PlayState.ERROR || (state == PlayState.LOADED && isAutoPlay()) || (lastState == PlayState.LOADING && state == PlayState.STOP)){
            mediaController.setPlayButtonVisible(false);
        }else {
            mediaController.setPlayButtonVisible(true);
        }

        // Seeking keeps the controls up; the buffering that follows a seek turns auto-hide back
        // on.
        if(state == PlayState.SEEKING){
            playbackCallback.setAutoHideEnabled(false);
            playbackCallback.refresh();
        } else if(lastState == PlayState.SEEKING && state == PlayState.BUFFERING){
            playbackCallback.setAutoHideEnabled(true);
            playbackCallback.refresh();
        }
        if(state == PlayState.ERROR){
            playbackCallback.onError();
        }

        // Recorded last so that every check above compares against the previous state.
        lastState = state;
    }


    /**
     * Called with true when the controls appear in fullscreen and false when they are hidden
     * there.
     */
    public interface ControllerVisibilityListener{
        void onVisibilityChanged(boolean visible);
    }
}
