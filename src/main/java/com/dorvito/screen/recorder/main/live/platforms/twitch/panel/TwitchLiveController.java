/*
 * Ties the Twitch live panel's show and hide events to chat polling and viewer-count updates. The
 * chat poll and the viewer-count presenter come from LiveController's static getters, are cast to
 * their Twitch types, and are started with this controller as listener. start begins polling.
 * showStats starts the viewer count and, while the stats view is showing, rebuilds views and
 * starts polling again. hideStats stops the viewer count and stops polling only once nothing is
 * visible. onShow consumes a one-time prompt flag kept in TwitchPrefs.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.panel;

import android.content.Context;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.platforms.twitch.chat.TwitchChatManager;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.ui.ViewerCountPresenter;

public class TwitchLiveController extends LivePanelController {

    @Override
    protected void onDisplayChanged(boolean show) {
        // Reports on every display change; the show flag is not checked.
        LiveReport.reportLiveCommentsShow("Twitch");
    }

    /**
     * Shows the first-time prompt of the chat window only once.
     */
    @Override
    protected void onShow() {
        TwitchPrefs prefs = TwitchPrefs.getInstance(DuRecorderApplication.getAppContext());
        if(prefs.isFirstPromptPending()) {
            // Clearing the stored flag before showing the prompt makes every later onShow skip it,
            // including after a restart, since the flag lives in shared preferences.
            TwitchPrefs.getInstance(DuRecorderApplication.getAppContext()).setFirstPromptPending(false);
            chatWindow.showPrompt();
        }
    }

    @Override
    public void start(Context context) {
        super.start(context);
        // A null chat poll just skips starting it, while the panel itself has already started
        // through super.start.
        TwitchChatManager chatManager = (TwitchChatManager) LiveController.getChatPoll();
        if(chatManager != null) {
            chatManager.start(this);
        }
    }

    @Override
    public void pausePanels(Context context) {
        super.pausePanels(context);
    }

    @Override
    public void showStats(Context context) {
        super.showStats(context);
        // The cast expects a ViewerCountPresenter here; when it is null, no viewer count
        // listener is set.
        ViewerCountPresenter manager = (ViewerCountPresenter) LiveController.getChatManager();
        if(manager !=null){
            manager.start(this);
        }
        if(statsView.isShowing()) {
            createViews(context);
            TwitchChatManager chatManager = (TwitchChatManager) LiveController.getChatPoll();
            if (chatManager != null) {
                chatManager.start(this);
            }
        }
    }

    @Override
    public void hideStats(Context context) {
        super.hideStats(context);
        ViewerCountPresenter presenter = (ViewerCountPresenter)LiveController.getChatManager();
        if(presenter !=null){
            presenter.stop();
        }
        // Chat polling stops only when neither the stats view nor the panel is showing.
        if(statsView != null && !statsView.isShowing()) {
            if (!isPanelShowing()) {
                TwitchChatManager chatManager = (TwitchChatManager) LiveController.getChatPoll();
                if (chatManager != null) {
                    chatManager.stop();
                }
            }
        }
    }
}
