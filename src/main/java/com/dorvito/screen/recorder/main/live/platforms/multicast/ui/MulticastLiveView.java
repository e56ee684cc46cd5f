/*
 * Live panel controller for multi-platform streams that merges viewer data from each platform into
 * one stats view. Status and stream controllers taken from LiveController call back into
 * onViewerCount, onViewerChange and onCounts with platform codes 1, 2 and 3, which this class maps
 * to YouTube, Facebook and Twitch. Viewer counts are cached per platform so the stats view can
 * show their sum. A separate audience window, created lazily in showStats, shows the breakdown and
 * opens or closes as the stats view expands or collapses.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.ui;

import android.content.Context;
import android.view.View;

import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.common.ui.floating.MultiPlatformHistoricalPanel;
import com.dorvito.screen.recorder.main.live.common.ui.panel.LivePanelFloatingWindow;
import com.dorvito.screen.recorder.main.live.common.ui.panel.MultiPlatformAudienceWindow;
import com.dorvito.screen.recorder.main.live.platforms.multicast.report.MulticastReport;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.multicast.controller.MulticastStatusController;
import com.dorvito.screen.recorder.main.live.platforms.multicast.stream.MulticastStreamController;

public class MulticastLiveView extends LivePanelController {
    private MultiPlatformAudienceWindow audienceWindow;
    private MultiPlatformHistoricalPanel historicalPanel;
    private MulticastState platformCallback;

    public MulticastLiveView(MulticastState policy) {
        this.platformCallback = policy;
    }

    /**
     * Last accepted count for each platform; all start at zero and feed totalCount.
     */
    private int youtubeCount;
    private int facebookCount;
    private int twitchCount;

    /**
     * Expanding the stats view opens the audience window next to it, and collapsing closes it; the
     * click is reported in both cases.
     */
    private LivePanelFloatingWindow.ExpandListener contentListener = new LivePanelFloatingWindow.ExpandListener() {
        @Override
        public void onExpandChanged(boolean expand) {
            if (expand) {
                refreshStatsCount();
            } else {
                hideContent();
            }
            MulticastReport.reportStatusInfoClick(expand);
        }
    };

    /**
     * Forwards chat filter toggles from the historical panel, keyed by platform type 1 to 3, to
     * the chat window when one exists, and reports each toggle; other types are ignored.
     */
    private MultiPlatformHistoricalPanel.OnPlatformToggleListener countListener = (type, checked) -> {
        switch (type) {
            case 1:
                if (chatWindow != null) {
                    chatWindow.setMulticastEnabled(checked);
                }
                MulticastReport.reportCommentFilterClick("youtube", checked);
                break;
            case 2:
                if (chatWindow != null) {
                    chatWindow.setYoutubeEnabled(checked);
                }
                MulticastReport.reportCommentFilterClick("facebook", checked);
                break;
            case 3:
                if (chatWindow != null) {
                    chatWindow.setTwitchEnabled(checked);
                }
                MulticastReport.reportCommentFilterClick("twitch", checked);
                break;
        }
    };

    /**
     * An open audience window is closed and then reopened, because refreshStatsCount returns early
     * while the window is showing and would leave it at its old position.
     */
    @Override
    public void setPanelsVisible(boolean visible) {
        super.setPanelsVisible(visible);
        if (audienceWindow != null && audienceWindow.isShowing()) {
            hideContent();
            refreshStatsCount();
        }
    }

    @Override
    public void start(Context context) {
        super.start(context);
        // Chat polling starts here and stops in pausePanels; the cast assumes LiveController
        // supplies a MulticastStreamController.
        MulticastStreamController controller = (MulticastStreamController) LiveController.getChatPoll();
        if (controller != null) {
            controller.start(this);
        }
    }

    @Override
    public void pausePanels(Context context) {
        super.pausePanels(context);
        MulticastStreamController controller = (MulticastStreamController) LiveController.getChatPoll();
        if (controller != null) {
            controller.stop();
        }
    }

    @Override
    protected com.dorvito.screen.recorder.main.live.common.ui.floating.LivePanelFloatingWindow createPanel(Context context) {
        MultiPlatformHistoricalPanel panel = new MultiPlatformHistoricalPanel(context, platformCallback);
        panel.setPlatformChangeListener(countListener);
        historicalPanel = panel;
        return panel;
    }

    /**
     * Does nothing until createPanel has built the historical panel; platform codes other than 1
     * to 3 are ignored.
     */
    @Override
    public void onCounts(int show, int platform) {
        if (historicalPanel == null) {
            return;
        }
        if (platform == 1) {
            historicalPanel.setYoutubeCount(show);
        } else if (platform == 2) {
            historicalPanel.setFacebookCount(show);
        } else if (platform == 3) {
            historicalPanel.setTwitchCount(show);
        }
    }


    @Override
    protected void onShow() {

    }

    @Override
    protected void onDisplayChanged(boolean land) {

    }

    @Override
    public void onViewerCount(int count, int platform) {
        if (platform == 1) {
            setYoutubeCount(count);
        } else if (platform == 2) {
            setFacebookCount(count);
        } else if (platform == 3) {
            setTwitchCount(count);
        }
    }

    @Override
    public void onViewerChange(int liveStatus, int platform) {
        if (platform == 1) {
            setYoutubeVisible(isValidTab(liveStatus));
        } else if (platform == 2) {
            setFacebookVisible(isValidTab(liveStatus));
        } else if (platform == 3) {
            setTwitchVisible(isValidTab(liveStatus));
        }
    }

    /**
     * Ignores calls made before showStats has created the views, negative counts, and repeats of
     * the cached value. Example: with Facebook at 5 and Twitch at 0, a YouTube count of 10 updates
     * the YouTube line and sets the total to 15; a second call with 10 changes nothing.
     */
    public void setYoutubeCount(int count) {
        if (statsView == null || audienceWindow == null) {
            return;
        }
        if (count < 0) {
            return;
        }

        if (youtubeCount != count) {
            this.youtubeCount = count;
            audienceWindow.setYoutubeCount(count);
            statsView.setAudienceCount(totalCount());
        }
    }

    /**
     * Same rules as setYoutubeCount, applied to Facebook.
     */
    public void setFacebookCount(int count) {
        if (statsView == null || audienceWindow == null) {
            return;
        }
        if (count < 0) {
            return;
        }
        if (facebookCount != count) {
            this.facebookCount = count;
            audienceWindow.setFacebookCount(facebookCount);
            statsView.setAudienceCount(totalCount());
        }
    }

    /**
     * Same rules as setYoutubeCount, applied to Twitch.
     */
    public void setTwitchCount(int count) {
        if (statsView == null || audienceWindow == null) {
            return;
        }
        if (count < 0) {
            return;
        }
        if (twitchCount != count) {
            this.twitchCount = count;
            audienceWindow.setTwitchCount(twitchCount);
            statsView.setAudienceCount(totalCount());
        }
    }

    public void setYoutubeVisible(boolean visible) {
        if (audienceWindow == null) {
            return;
        }
        audienceWindow.setYoutubeStatus(visible);
    }

    public void setFacebookVisible(boolean visible) {
        if (audienceWindow == null) {
            return;
        }
        audienceWindow.setFacebookStatus(visible);
    }

    public void setTwitchVisible(boolean visible) {
        if (audienceWindow == null) {
            return;
        }
        audienceWindow.setTwitchStatus(visible);
    }

    /**
     * Plain int sum of the three cached counts.
     */
    private int totalCount() {
        return youtubeCount + facebookCount + twitchCount;
    }

    /**
     * Only live statuses 1 and 2 make a platform's tab visible; 0, 3 or any other value hides it.
     */
    private boolean isValidTab(int count) {
        return count >= 1 && count <= 2;
    }

    /**
     * Sets up the inherited stats view again on every call, but creates the audience window only
     * once and reuses it. If the stats view is already expanded, the window opens right away.
     * Viewer status polling starts here and stops in hideStats.
     */
    @Override
    public void showStats(Context context) {
        super.showStats(context);
        statsView.setListener(contentListener);
        statsView.disableFocus();
        statsView.setExtendArrowVisibility(View.VISIBLE);
        statsView.setStateImageVisibility(View.GONE);
        statsView.setCommentVisibility(View.GONE);
        if (audienceWindow == null) {
            audienceWindow = new MultiPlatformAudienceWindow(context, platformCallback);
        }

        boolean expand = statsView.isExpanded();
        if (expand) {
            refreshStatsCount();
        }
        MulticastStatusController controller = (MulticastStatusController) LiveController.getChatManager();
        if (controller != null) {
            controller.start(this);
        }
    }

    @Override
    public void hideStats(Context context) {
        super.hideStats(context);
        hideContent();
        MulticastStatusController controller = (MulticastStatusController) LiveController.getChatManager();
        if (controller != null) {
            controller.stop();
        }
    }

    /**
     * Anchors the window to the stats view. On the left side it sits just below it at (x, y +
     * height); otherwise adjustPosition also receives the width. A window that is already showing
     * stays where it is.
     */
    private void refreshStatsCount() {
        if (statsView == null || audienceWindow == null) {
            return;
        }
        if (audienceWindow.isShowing()) {
            return;
        }
        int x = statsView.getX();
        int y = statsView.getY();
        int height = statsView.getViewHeight();

        if (!statsView.isOnLeftSide()) {
            int width = statsView.getViewWidth();
            audienceWindow.adjustPosition(width, height, x, y);
        } else {
            audienceWindow.setPosition(x, y + height);
        }

        audienceWindow.show();
    }

    private void hideContent() {
        if (audienceWindow != null && audienceWindow.isShowing()) {
            audienceWindow.dismiss();
        }
    }
}
