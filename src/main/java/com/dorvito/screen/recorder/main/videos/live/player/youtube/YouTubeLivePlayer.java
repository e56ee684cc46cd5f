/*
 * Wraps the base YouTube player with a LiveController, created in createController, and forwards
 * the host's live settings to it. It also links playback events to the controller: errors and the
 * IDLE state show the reload button, and full-screen changes set the controller's focusability.
 */
package com.dorvito.screen.recorder.main.videos.live.player.youtube;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubePlayer;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.live.detail.chat.model.ChatMessage;
import com.dorvito.screen.recorder.main.videos.youtube.controller.YouTubeMediaController;
import com.dorvito.screen.recorder.main.videos.youtube.player.BaseYouTubePlayer;
import com.dorvito.screen.recorder.main.videos.youtube.player.DuYouTubePlayer;

import java.util.ArrayList;
import java.util.List;

public class YouTubeLivePlayer extends DuYouTubePlayer {
    private LiveController liveController;
    /**
     * Holds the last value passed to setSubscribed.
     */
    private boolean subscribed;

    public YouTubeLivePlayer(Context context) {
        this(context,null);
    }

    public YouTubeLivePlayer(Context context, AttributeSet attrs) {
        this(context, attrs,-1);
    }

    public YouTubeLivePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // liveController is assigned only in createController, so this line needs the super
        // constructor to have created it. The params are changed in place so the keyboard starts
        // hidden and the window resizes for it.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) liveController.getLayoutParams();
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    public void setCommentFuncEnabled(boolean enabled){
        liveController.setCommentFuncEnabled(enabled);
    }

    public void makeFocusable(boolean live){
        // Shows or hides the comment edit panel according to the flag.
        liveController.setCommentEditPanelVisible(live);
    }

    public void setCommentEditViewEnabled(boolean enabled) {
        liveController.setCommentEditViewEnabled(enabled);
    }

    public void setWatcherNumber(String num){
        liveController.setWatcherNumber(num);
    }

    public void makeUnfocusable(boolean live){
        // Switches the controller's live mode.
        liveController.setLiveMode(live);
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        liveController.setSubscribed(subscribed);
    }

    public void setSubscribeVisible(boolean visible){
        liveController.setSubscribeVisible(visible);
    }

    public void setDonateVisible(boolean visible){
        liveController.setDonateVisible(visible);
    }

    public void setVideoTitle(String title) {
        liveController.setTitle(title);
    }

    public void createLayoutParams(){
        // The player and the controller's head panel get the same top padding.
        int topPadding = getResources().getDimensionPixelSize(R.dimen.durec_meizu_flyme_os_padding_top);
        setPadding(0,topPadding,0,0);
        liveController.setTopPadding(topPadding);
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        super.setFullscreen(fullscreen);
        // Focusability follows full screen, where the comment field is usable.
        setControllerFocusable(fullscreen);
    }

    @Override
    protected YouTubeMediaController createController() {
        liveController = new LiveController(getContext());
        return liveController;
    }

    @Override
    protected void onErrorOccurred(YouTubePlayer.ErrorReason errorReason) {
        super.onErrorOccurred(errorReason);
        liveController.setReloadButtonVisible(true);
    }

    @Override
    protected void onStateChanged(BaseYouTubePlayer.PlayState state) {
        super.onStateChanged(state);
        // Any state other than IDLE hides reload, including one that follows an error shown by
        // onErrorOccurred.
        boolean idle = state == BaseYouTubePlayer.PlayState.IDLE;
        liveController.setReloadButtonVisible(idle);
    }

    public void setComments(List<ChatMessage> mDanmakuList) {
        // Turns the comment feature on, then passes a copy so later changes the caller makes to
        // its list don't reach the background loop.
        setCommentFuncEnabled(true);
        List<ChatMessage> messageList = new ArrayList<>();
        messageList.addAll(mDanmakuList);
        liveController.setComments(messageList);
    }

    public void setLiveControllerListener(LiveController.LiveControllerListener listener){
        liveController.setLiveControllerListener(listener);
    }

    public View getSubscribeView(){
        return liveController.getSubscribeView();
    }

    public void releasePlayer(){
        playbackCallback.release();
    }
}
