/*
 * Connects live-stream chat and viewer polling to a set of floating windows: a comment box, a
 * toggleable chat panel, a stats window and an input window. Poll callbacks arrive through
 * onMessages, onCounts, onCount and onViewerCount. Each is forwarded to a setter that drops the
 * value while its target window is still null, so updates that arrive before start or
 * ensureStatsView are lost. start creates and shows the comment box and panel and wires panel
 * toggles to the comment box history, and refresh dismisses them together with the stats window.
 * Subclasses supply their own panel through createPanel and react to toggles through
 * onDisplayChanged and onShow.
 */
package com.dorvito.screen.recorder.main.live.common.ui;

import android.content.Context;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollCallback;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerCountListener;
import com.dorvito.screen.recorder.main.live.common.ui.floating.ChatInputWindow;
import com.dorvito.screen.recorder.main.live.common.ui.floating.CommentBoxFloatingWindow;
import com.dorvito.screen.recorder.main.live.common.ui.floating.SinglePlatformHistoricalPanel;
import com.dorvito.screen.recorder.main.live.common.ui.panel.LivePanelFloatingWindow;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

/**
 * Current class no thread safe!!
 */
public class LivePanelController implements ChatPollCallback,ViewerCountListener{

    /**
     * Created lazily by createViews and kept after pausePanels, which dismisses but never nulls
     * it, so a later start reuses the same instance.
     */
    protected CommentBoxFloatingWindow chatWindow;
    protected com.dorvito.screen.recorder.main.live.common.ui.floating.LivePanelFloatingWindow chatPanel;
    /**
     * Created only by ensureStatsView; until then every stats update is silently dropped.
     */
    protected LivePanelFloatingWindow statsView;
    protected ChatInputWindow inputWindow;

    /**
     * Only subclasses or classes in this package can create a controller.
     */
    protected LivePanelController() {
    }

    @Override
    public void onMessages(List<ChatMessage> datas) {
        setMessages(datas);
    }

    @Override
    public void onCounts(int viewerCount, int messageCount) {
        Logger.d("ltfwm","chat total:"+viewerCount);

        // Only the first argument is forwarded; messageCount is not used here.
        setChatCount(viewerCount);

    }

    @Override
    public void onCount(int totalCount) {
        Logger.d("ltfwm","live panel onStatePanelTotalChatMessage "+ totalCount);
        updateTotalChat(totalCount);
    }


    @Override
    public void onViewerCount(int numberOfViewers, int numberOfAccounts) {
        Logger.d("ltfwm","live panel onViewCount " + numberOfViewers);
        updateViewCount(numberOfViewers);

    }

    /**
     * Live and total viewer numbers are only logged, not shown.
     */
    @Override
    public void onViewerChange(int liveViewers, int totalViewers) {
        Logger.d("ltfwm","onLiveStatus");
    }


    public void setMessages(List<ChatMessage> datas) {
        if (chatWindow != null)
            chatWindow.addComments(datas);
    }

    public void setChatCount(int countViewer) {
        if (chatPanel != null)
            chatPanel.setPanelX(countViewer);

    }




    /**
     * Uses the application context, so it works without a caller context; the window objects are
     * kept and can be shown again.
     */
    public void refresh() {
        Context context = DuRecorderApplication.getAppContext();
        pausePanels(context);
        hideStats(context);
    }


    /**
     * A toggle first reaches the onDisplayChanged hook, then shows or hides the comment box
     * history, passing onShow as the callback.
     */
    private com.dorvito.screen.recorder.main.live.common.ui.floating.LivePanelFloatingWindow.ToggleListener mPanelListener = new com.dorvito.screen.recorder.main.live.common.ui.floating.LivePanelFloatingWindow.ToggleListener() {
        @Override
        public void onToggled(boolean show) {
            onDisplayChanged(show);
            if (chatWindow != null) {
                chatWindow.setHistoryVisible(show, LivePanelController.this::onShow);
            }
        }
    };

    protected void onDisplayChanged(boolean show) {

    }

    protected void onShow(){}

    /**
     * createViews must run first because the show calls below dereference both windows; the toggle
     * listener is attached before the panel is shown.
     */
    public void start(Context context) {
        createViews(context);
        chatWindow.show();
        chatPanel.setToggleListener(mPanelListener);
        chatPanel.show();
    }

    public void createViews(Context context) {
        if (chatWindow == null)
            chatWindow =new CommentBoxFloatingWindow(context);
        if (chatPanel == null) {
            chatPanel= createPanel(context);
        }
    }

    protected com.dorvito.screen.recorder.main.live.common.ui.floating.LivePanelFloatingWindow createPanel(Context context) {
        return new SinglePlatformHistoricalPanel(context);
    }

    /**
     * Does nothing until both windows exist; when either one is showing, both are dismissed
     * together.
     */
    public void pausePanels(Context context) {
        if (chatWindow == null||chatPanel==null)
            return;

        if (isPanelShowing()){
            chatWindow.dismiss();
            chatPanel.dismiss();
        }

    }

    /**
     * False whenever either window is still null, even if the other one is showing.
     */
    public boolean isPanelShowing() {
        return chatWindow != null && chatPanel != null&&(chatWindow.isShowing()||chatPanel.isShowing());
    }

    public void updateViewCount(int viewCount) {
        if (statsView != null) {
            statsView.setAudienceCount(viewCount);
        }
    }

    public void updateTotalChat(int totalChat) {
        if (statsView != null) {
            statsView.setCommentCount(totalChat);
        }
    }

    public void updateStatus(int status){
        if (statsView != null) {
            statsView.setCommentVisibility(status);
        }
    }

    /**
     * The stats window is built once; its comment count is seeded from the panel only at this
     * first creation.
     */
    public void ensureStatsView(Context context) {
        if (statsView == null) {
            statsView = new LivePanelFloatingWindow(context);
            refreshStatsCount();
        }
    }

    private void refreshStatsCount() {
        if (statsView.isCommentVisible() && chatPanel != null) {
            int count = chatPanel.getLayoutId();
            statsView.setCommentCount(count);
        }
    }

    public void showStats(Context context) {
        ensureStatsView(context);
        statsView.show();
    }

    /**
     * Returns at once if showStats never ran; dismiss is called only while the window is showing.
     */
    public void hideStats(Context context) {
        if (statsView == null) {
            return;
        }
        if (statsView.isShowing()) {
            statsView.dismiss();
        }
    }

    public boolean isStatsShowing() {
        return statsView != null && statsView.isShowing();
    }


    public void setPanelsVisible(boolean visible) {
        if (chatWindow != null)
            chatWindow.setLandscapeLeft(visible);
        if (chatPanel != null)
            chatPanel.setCollapsed(visible);
        if (statsView != null)
            statsView.setPortrait(visible);
        if (inputWindow != null)
            inputWindow.updateOrientation(visible);
    }

}
