/*
 * Polls a Twitch channel's recent chat through ChatPollTask and turns new lines into the shared
 * poll ChatMessage type for a listener. Each poll cancels any request still pending under its own
 * tag, then calls TwitchApi.getChatMessages. The shared callback compares timestamps with
 * lastTimestamp to pick out lines not yet delivered, posts them, and posts the running total when
 * it changes; both are posted via ThreadUtils. start clears the timestamp so the first response
 * only sets a baseline. release resets counters and timestamp to -1.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.chat;

import com.android.volley.VolleyError;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollCallback;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollTask;
import com.dorvito.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveParams;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveRequestQueue;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class TwitchChatManager extends ChatPollTask {
    private LiveParams channel;
    /**
     * -1 means no baseline yet, so the next response delivers nothing and only records its newest
     * timestamp.
     */
    private long lastTimestamp;
    /**
     * -1 until the first response; after that it is the running number of messages delivered.
     */
    protected int chatTotal = -1;
    protected int currentCount = -1;

    public TwitchChatManager(LiveParams chamber) {
        channel = chamber;
        // Stored in seconds and converted to milliseconds, e.g. 5 becomes 5000.
        long interval = TwitchPrefs.getInstance(DuRecorderApplication.getAppContext()).getCheckInterval();
        Logger.log("twilichatmanager", "Twitch chat poll interval:" + interval + "s.");
        this.interval = interval * 1000L;
    }

    @Override
    public void start(ChatPollCallback callback) {
        super.start(callback);
        // Clearing the timestamp makes the next response set a baseline instead of delivering the
        // backlog.
        lastTimestamp = -1L;
    }

    @Override
    protected void poll() {
        Logger.log("twilichatmanager", "POLL data......");
        // Drops the previous request still pending under this tag, so slow responses do not pile
        // up across polls.
        LiveRequestQueue.cancelAll("twilichatmanager");
        TwitchApi.getChatMessages(channel.getChannelId(), "twilichatmanager", chatCallback);
    }

    @Override
    protected void onPoll() {
        Logger.log("twilichatmanager", "notifyResult");
    }

    private TwitchApi.ChatMessagesCallback chatCallback = new TwitchApi.ChatMessagesCallback() {
        @Override
        public void onChatMessagesLoaded(List<ChatMessage> messages) {
            List<com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage> tempList = new ArrayList<>();
            long last = lastTimestamp;
            // Starts from the previous total, or from 0 on the first response.
            currentCount = (chatTotal == -1 ? 0 : chatTotal);
            // The first poll only records the newest timestamp; later polls deliver messages newer than it
            if (last == -1 && messages.size() > 0) {
                final ChatMessage message = messages.get(messages.size() - 1);
                last = message.timestamp;
                Logger.log("twilichatmanager", "update time = " + last);
            } else {
                // The first branch takes the last element as newest, so the list is treated as
                // oldest first. Each message is compared with the previous poll's newest. Example:
                // lastTimestamp 100 and timestamps 90, 120, 130 deliver two messages and move last
                // to 130. An empty first response falls here and delivers nothing.
                for (int i = 0; i < messages.size(); i++) {
                    ChatMessage message = messages.get(i);
                    long current = message.timestamp;
                    if (lastTimestamp < current) {
                        com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage m = new  com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage();
                        // The same 3 is passed to onCounts with the total.
                        m.type = 3;
                        m.author = message.name;
                        m.message = message.message;
                        tempList.add(m);
                        last = message.timestamp;
                    }
                }
            }
            currentCount += tempList.size();
            lastTimestamp = last;
            Logger.log("twilichatmanager", "current stemp = " + lastTimestamp + " " + currentCount + " " + chatTotal);
            // Posted even when the list is empty.
            notifyChatMessages(tempList);
            // The total is only pushed on change. The first response moves it from -1 to 0, so
            // listeners get 0 once.
            if (chatTotal != currentCount) {
                chatTotal = currentCount;
                Logger.log("twilichatmanager", "mChatTotal = " + chatTotal);
                notifyChatTotal(chatTotal);
            }
        }

        @Override
        public void onError(int notifyId, VolleyError volleyError) {
            // Errors are only logged; the timestamp and counts stay as they were.
            Logger.log("twilichatmanager", "obtain chat message error.");
        }
    };

    private void notifyChatMessages(final List<com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage> messages) {
      // target is checked inside the posted task because it may change before the task runs.
      ThreadUtils.post(() -> {
                    if (target != null) {
                       target.onMessages(messages);
                    }
                }
        );
    }

    private void notifyChatTotal(final int total) {
      ThreadUtils.post(() -> {
                    if (target != null) {
                       target.onCounts(total, 3);
                       target.onCount(total);
                    }
                }
        );
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void release() {
        super.release();
        // Resetting to -1 lets a reused instance behave as a new one.
        chatTotal = -1;
        currentCount = -1;
        lastTimestamp = -1L;
    }

    public int getChatTotal() {
        return chatTotal;
    }

    @Override
    public String getPlatformName() {
        // Returns the formatted chat total, which is still -1 before the first response.
        return FormatUtils.formatCount((float) chatTotal);
    }
}
