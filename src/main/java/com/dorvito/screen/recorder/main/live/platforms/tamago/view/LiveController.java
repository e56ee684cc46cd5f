/*
 * Extends LivePanelController for Tamago by starting and stopping two shared helpers taken from
 * the common LiveController: a chat poll cast to TamagoLiveAdapter and a chat manager cast to
 * TamagoStatItem. Both casts expect the shared objects to be these Tamago types. The poll is
 * started with the panel and with the stats view, and it is stopped only when both are hidden. The
 * first show of the panel also brings up a one-time prompt.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.view;

import android.content.Context;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.platforms.tamago.adapter.TamagoLiveAdapter;
import com.dorvito.screen.recorder.main.live.platforms.tamago.ui.TamagoStatItem;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;

public class LiveController extends LivePanelController {

    @Override
    public void start(Context context) {
        // The base controller starts first; then the poll, if any, is started with this
        // controller.
        super.start(context);
        TamagoLiveAdapter mPoll = (TamagoLiveAdapter) com.dorvito.screen.recorder.main.live.common.LiveController.getChatPoll();
        if (mPoll != null) {
            mPoll.start(this);
        }
    }

    @Override
    public void pausePanels(Context context) {
        super.pausePanels(context);
    }

    @Override
    public void showStats(Context context) {
        super.showStats(context);
        TamagoStatItem statItem = (TamagoStatItem) com.dorvito.screen.recorder.main.live.common.LiveController.getChatManager();
        if (statItem != null) {
            statItem.start(this);
        }
        // When the stats view is showing, the views are rebuilt and the poll is started again with
        // this controller.
        if (statsView.isShowing()) {
            this.createViews(context);
            TamagoLiveAdapter mPoll = (TamagoLiveAdapter) com.dorvito.screen.recorder.main.live.common.LiveController.getChatPoll();
            if (mPoll != null) {
                mPoll.start(this);
            }
        }
    }

    @Override
    public void hideStats(Context context) {
        super.hideStats(context);
        TamagoStatItem statItem =
                (TamagoStatItem) com.dorvito.screen.recorder.main.live.common.LiveController.getChatManager();
        if (statItem != null)
            statItem.stop();
        // The poll stops only when the stats view is not showing and the panel is hidden too, so
        // hiding stats while the panel is open keeps polling.
        if (statsView != null && !statsView.isShowing() && !this.isPanelShowing()) {
            TamagoLiveAdapter mPoll = (TamagoLiveAdapter) com.dorvito.screen.recorder.main.live.common.LiveController.getChatPoll();
            if (mPoll != null) {
                mPoll.stop();
            }
        }
    }

    @Override
    protected void onDisplayChanged(boolean shown) {
        // Reports the comments display for Tamago whether shown is true or false.
        LiveReport.reportLiveCommentsShow("Tamago");
    }

    @Override
    protected void onShow() {
        if (TamagoPrefs.getInstance(DuRecorderApplication.getAppContext()).isConfirmPanelEnabled()) {
            // The flag is cleared before the prompt appears, so the prompt shows only once while
            // the stored preference lasts.
            TamagoPrefs.getInstance(DuRecorderApplication.getAppContext()).setConfirmPanelEnabled(false);
            this.chatWindow.showPrompt();
        }
    }
}
