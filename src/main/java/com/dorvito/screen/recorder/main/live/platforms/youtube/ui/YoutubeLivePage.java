/*
 * Controls the YouTube live panels. It shows a chat input window, and it starts or stops chat and
 * viewer polling as the panel and the stats view appear and disappear. Send results come back to
 * this page as a ChatPollListener and are passed to the input window. The windows, panel and stats
 * view are inherited from LivePanelController. The chat and viewer pollers are fetched from
 * LiveController on every use, and each is cast to its YouTube type.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.ui;

import android.content.Context;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollListener;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.common.ui.floating.ChatInputWindow;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.chat.LiveChatManager;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.YouTubeViewerPoller;

public class YoutubeLivePage extends LivePanelController implements ChatPollListener {

    @Override
    protected void onDisplayChanged(boolean isShowing) {
        LiveReport.reportLiveCommentsShow("YouTube");
        if(inputWindow != null) {
            inputWindow.onPanelHiddenChanged(!isShowing);
        }
        if (chatWindow != null) {
            chatWindow.setChatInputShown(isShowing);
        }
    }

    @Override
    protected void onShow() {
        // The flag is cleared before the prompt shows, so the prompt appears only on the first
        // show while the setting is set.
        if (YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isLiveCoverPrompt()) {
            YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveCoverPrompt(false);
            chatWindow.showPrompt();
        }
    }

    @Override
    public void start(Context context) {
        // Runs the base start first, then reuses one input window across starts. The listener is
        // set again because pausePanels clears it.
        super.start(context);
        if(chatWindow != null) {
            chatWindow.setChatInputShown(true);
        }
        if (inputWindow == null) {
            inputWindow = new ChatInputWindow(context);
        }
        inputWindow.setInputListener(menuListener);
        inputWindow.show();

        // The cast requires the chat poll to be a LiveChatManager, which then polls into this page.
        LiveChatManager chatPoll = (LiveChatManager) LiveController.getChatPoll();
        if(chatPoll != null) {
            chatPoll.start(this);
        }
    }

    @Override
    public void pausePanels(Context context) {
        super.pausePanels(context);
        if(inputWindow != null && inputWindow.isShowing()) {
            inputWindow.dismiss();
            inputWindow.setInputListener(null);
        }
        if(!isStatsShowing()) {
            LiveChatManager chatPoll = (LiveChatManager) LiveController.getChatPoll();
            if(chatPoll != null) {
                chatPoll.stop();
            }
        }

    }

    @Override
    public void showStats(Context context) {
        super.showStats(context);
        YouTubeViewerPoller viewerPoller = (YouTubeViewerPoller) LiveController.getChatManager();
        if(viewerPoller != null) {
            viewerPoller.start(this);
        }
        if(statsView.isShowing()) {
            this.createViews(context);
            LiveChatManager chatPoll = (LiveChatManager) LiveController.getChatPoll();
            if(chatPoll != null) {
                chatPoll.start(this);
            }
        }
    }

    @Override
    public void hideStats(Context context) {
        // Stops viewer polling. Chat polling stops only when neither the panel nor the stats view
        // is showing, which is checked after the base hideStats has run.
        super.hideStats(context);
        YouTubeViewerPoller viewerPoller = (YouTubeViewerPoller) LiveController.getChatManager();
        if(viewerPoller != null) {
            viewerPoller.stop();
        }
        if(!isPanelShowing() && (statsView != null && !statsView.isShowing())) {
            LiveChatManager chatPoll = (LiveChatManager) LiveController.getChatPoll();
            if(chatPoll != null) {
                chatPoll.stop();
            }
        }
    }

    /**
     * Taps open the chat panel's input. Sent text goes through the chat poll with this page as
     * callback, so the outcome arrives in onMessages or onError.
     */
    private ChatInputWindow.ChatInputListener menuListener = new ChatInputWindow.ChatInputListener() {

        @Override
        public void onInputClick() {
            if (chatPanel != null) {
                chatPanel.showInput();
            }
        }

        @Override
        public void onSend(String content) {
            LiveChatManager chatPoll = (LiveChatManager) LiveController.getChatPoll();
            if(chatPoll != null) {
                chatPoll.sendMessage(content, YoutubeLivePage.this);
            }
        }
    };

    @Override
    public void onMessages(ChatMessage chatMessage) {
        if(inputWindow != null) {
            inputWindow.onMessageSent(chatMessage);
        }
    }

    @Override
    public void onError(int errorCode, Exception e) {
        if(inputWindow != null) {
            inputWindow.onSendError(errorCode, e);
        }
    }
}
