/*
 * Ties the Facebook live comment panel to two pollers taken from LiveController: a
 * FacebookChatPoller and a ViewerPollTask. Starting the panel starts the chat poller. Showing
 * stats starts the viewer poll, and while the stats view is up it also rebuilds the views and
 * restarts the chat poller. Hiding stats stops the viewer poll, and stops the chat poller only
 * when nothing else is visible. Showing the panel consumes a one-shot preference flag to display a
 * prompt.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.settings;

import android.content.Context;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.platforms.facebook.chat.FacebookChatPoller;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.target.ViewerPollTask;

/**
 * Live panel controller for Facebook
 */
public class FacebookLiveTab extends LivePanelController {

    @Override
    protected void onDisplayChanged(boolean isLandscape) {
        LiveReport.reportLiveCommentsShow("Facebook");
    }

    /**
     * Clears the chat messages once if the pref flag is set
     */
    @Override
    protected void onShow() {
        // The flag is cleared before the prompt is shown, so one setting of the flag yields at
        // most one prompt.
        if (FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).isCaptureFacebookPage()) {
            FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).setCaptureFacebookPage(false);
            chatWindow.showPrompt();
        }
    }

    @Override
    public void start(Context context) {
        super.start(context);
        // The cast expects LiveController to hold a FacebookChatPoller; a null result simply skips
        // polling.
        FacebookChatPoller chatPoller = (FacebookChatPoller) LiveController.getChatPoll();
        if (chatPoller != null) {
            chatPoller.start(this);
        }
    }

    @Override
    public void pausePanels(Context context) {
        super.pausePanels(context);
    }

    @Override
    public void showStats(Context context) {
        super.showStats(context);
        ViewerPollTask poll = (ViewerPollTask) LiveController.getChatManager();
        if (poll != null) {
            poll.start(this);
        }
        // Views are rebuilt and the chat poller restarted only if the stats view is showing after
        // super.showStats.
        if (statsView.isShowing()) {
            createViews(context);
            FacebookChatPoller chatPoller = (FacebookChatPoller) LiveController.getChatPoll();
            if (chatPoller != null) {
                chatPoller.start(this);
            }
        }
    }

    @Override
    public void hideStats(Context context) {
        super.hideStats(context);
        ViewerPollTask poll = (ViewerPollTask) LiveController.getChatManager();
        if (poll != null) {
            poll.stop();
        }
        // The chat poller keeps running while either the stats view or the panel is still visible;
        // it stops only once both are hidden.
        if (null != statsView && !statsView.isShowing() && !isPanelShowing()) {
            FacebookChatPoller chatPoller = (FacebookChatPoller) LiveController.getChatPoll();
            if (chatPoller != null) {
                chatPoller.stop();
            }
        }
    }
}
