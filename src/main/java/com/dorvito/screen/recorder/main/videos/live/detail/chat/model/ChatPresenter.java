/*
 * Polls a live chat through a MessagePoller and adds each fetched page to a message list capped at
 * 1500. Changes go to a ChatListener on the UI thread. Each poll drops the messages that match
 * locally pending ones, appends the rest, trims the oldest and notifies. Sending checks login and
 * fetches the channel. insertMessage posts the text in the background, then copies the returned
 * server id onto the matching local message. Deleting removes the message locally first, then
 * parks it if it has no id or deletes it remotely on a new thread. The three lists are shared by
 * the poll, worker and UI threads, and each is guarded by synchronizing on itself. setLiveChatId
 * must be called before start().
 */
package com.dorvito.screen.recorder.main.videos.live.detail.chat.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import appstacks.message.R;

import com.google.common.collect.Lists;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Video;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveAuthManager;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.media.util.MessagePoller;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.LinkedList;
import java.util.List;

public class ChatPresenter {
    /**
     * The list the UI shows, oldest first and capped at 1500 entries. Every read and write locks
     * on it because the poll, worker and UI threads all use it.
     */
    private final LinkedList<ChatMessage> messages = new LinkedList<ChatMessage>();
    /**
     * Messages sent from this client. A polled message that matches one of them is removed from
     * the page together with it, so the poll does not append it.
     */
    private final LinkedList<ChatMessage> pendingMessages = new LinkedList<ChatMessage>();
    /**
     * Messages deleted locally before a server id was known. deleteMessage adds them here instead
     * of calling the remote delete.
     */
    private final LinkedList<ChatMessage> awaitingIdMessages = new LinkedList<ChatMessage>();

    private String liveChatId;
    private boolean chatDisabled;
    private MessagePoller poller;
    private boolean running = false;
    private ChatListener listener;
    private MessagePoller.PollTask pollTask;

    private volatile boolean active = true;

    public ChatPresenter() {
        // The setting is in seconds and is converted to milliseconds here, so 3 becomes 3000.
        long pollInterval = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getOnlineChatPollInterval() * 1000L;
        Log.d("LiveChatPresenter","LiveChatManager: " + pollInterval);
        pollTask = new MessagePoller.PollTask((int) pollInterval, 565) {
            // The token starts empty, so the first run requests the first page. After that, each
            // response's token is stored for the next run.
            private String nextToken = "";

            @Override
            public boolean isComplete(Object arg) {
                Logger.log("LiveChatPresenter", "start request chat message");
                ChatResponse response = fetchChatPage(liveChatId, nextToken);
                if (response == null || pendingMessages == null) {
                    return false;
                }

                // When chat is disabled, the empty update reaches the UI runnable, which sees
                // chatDisabled and calls onChatDisabled. The token and the delay stay unchanged.
                chatDisabled = response.disabled;
                if (chatDisabled){
                    notifyUpdate();
                    return false;
                }

                // The delay is the longer of the configured interval and the server's suggestion.
                // With a configured 3000 ms, a server value of 5000 gives 5000 and a value of 1000
                // gives 3000.
                setDelay(Math.max(pollInterval, response.pollIntervalMillis));
                nextToken = response.nextToken;

                List<ChatMessage> newMessages = response.items;
                // This must run before the append so that echoes of locally sent messages are
                // removed from newMessages first.
                synchronized (pendingMessages) {
                    matchPendingMessages(newMessages, pendingMessages);
                }
                if (messages == null) {
                    return false;
                }
                // The append and the trim share one lock, so no other thread sees the list above
                // 1500 entries.
                synchronized (messages) {
                    messages.addAll(newMessages);
                    trimMessages(messages);
                }
                notifyMessagesChanged(newMessages);

                return false;
            }
        };
    }

    /**
     * Must be set to a non-empty id before start(), which throws otherwise. The poll task reads it
     * on every request.
     */
    public void setLiveChatId(String liveChatId){
        Logger.log("LiveChatPresenter","the live chat id = " + liveChatId);
        this.liveChatId = liveChatId;
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    private ChatResponse fetchChatPage(String liveChatId, String nextToken){
        return null;
    }

    /**
     * Runs the delete on a new thread because the API call blocks. Any exception counts as a
     * failure and is logged. Both outcomes reach the listener through notifyDeleteResult on the UI
     * thread.
     */
    private void deleteRemote(final String messageId) {
        new Thread() {
            @Override
            public void run() {
                try{
                    YoutubeReport.reportDelete("liveChat", "liveChatDeleteOnWatch");
                    YouTubeApi.deleteChatMessage(messageId);
                    notifyDeleteResult(true);
                }catch (Exception e){
                    Analytics.logError(e);
                    notifyDeleteResult(false);
                }
            }
        }.start();
    }

    /**
     * Pairs each new message with the first pending message that has the same author and text,
     * then removes both sides after the loops. Removing inside the loops would break the
     * iteration. Example: new [A "hi", B "yo"] and pending [A "hi"] end as new [B "yo"] and
     * pending []. removeAll compares with equals, that is by messageId, so every element that
     * shares an id with a matched one is removed.
     */
    private void matchPendingMessages(List<ChatMessage> newMessages, List<ChatMessage> pendingMessages) {
        LinkedList<ChatMessage> tempNew = new LinkedList<ChatMessage>();
        LinkedList<ChatMessage> tempPending = new LinkedList<ChatMessage>();

        for (ChatMessage newMessage : newMessages) {
            for (ChatMessage pendingMessage : pendingMessages) {
                if(newMessage.matches(pendingMessage)){
                    tempNew.add(newMessage);
                    tempPending.add(pendingMessage) ;
                    break;
                }
            }
        }

        newMessages.removeAll(tempNew);
        pendingMessages.removeAll(tempPending);
    }

    /**
     * Drops the oldest messages from the front until at most 1500 remain. At 1520 it removes 20.
     * At 1500 or fewer, trim is zero or negative and the loop does nothing.
     */
    private void trimMessages(List<ChatMessage> messages) {
        int trim = messages.size() - 1500;
        for (int i = 0; i < trim; i++) {
            messages.remove(0);
        }
    }

    /**
     * The poller is created lazily, so start() after release() builds a new one.
     */
    public void start() {
        if (TextUtils.isEmpty(liveChatId)) {
            throw new IllegalStateException("Please call setLiveChatId(String id) before start()");
        }
        if (poller == null) {
            poller = new MessagePoller();
        }
        if (!running){
            poller.start(pollTask, false, true);
        }
    }

    /**
     * Sends an empty list of new messages so the listener redraws the current list, or shows the
     * disabled state, without any additions.
     */
    private void notifyUpdate() {
        notifyMessagesChanged(Lists.<ChatMessage>newArrayList());
    }

    /**
     * Listener calls always happen on the UI thread. The list handed over is the shared one, not a
     * copy, and it is passed while its lock is held.
     */
    private void notifyMessagesChanged(final List<ChatMessage> newMessages) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.log("LiveChatPresenter","mIsOwnerDisableChat: " + chatDisabled);
                if (chatDisabled){
                    if (listener != null) {
                        listener.onChatDisabled();
                    }
                }else {
                    synchronized (messages) {
                        if (listener != null) {
                            listener.onMessagesUpdated(messages, newMessages);
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops only the task. The poller is kept so start() can resume it.
     */
    public void stop() {
        if (poller != null) {
            poller.stop(pollTask, false);
            running = false;
        }
    }

    /**
     * The listener is cleared first, so UI runnables that are already queued find it null and do
     * nothing.
     */
    public void release(){
        listener = null;
        if (poller != null) {
            poller.release();
            poller = null;
        }
    }

    private void onTokenReady(LiveAuthManager.ChannelInfo token, String eventValue, final String location){
    }

    /**
     * Channel rejection and channel error show the same toast. A channel found continues to
     * onTokenReady with the same event value and location.
     */
    private void fetchTokenAndSend(String eventValue, final String location) {
        LiveAuthManager.fetchChannel(new LiveAuthManager.AuthCallback() {
            @Override
            public void onChannel(LiveAuthManager.ChannelInfo channel) {
                onTokenReady(channel,eventValue,location);
            }

            @Override
            public void onAuthRejected() {
                ToastUtils.showLong(R.string.Widget_AppCompat_ListPopupWindow);
            }

            @Override
            public void onError(Exception e) {
                ToastUtils.showLong(R.string.Widget_AppCompat_ListPopupWindow);
            }
        });
    }

    public void sendMessage(Context context, final String eventValue, final String location) {
        if (YouTubeLoginManager.getInstance(context).isLoggedOut()){
            fetchTokenAndSend(eventValue, location);
        }else {
            YouTubeLoginManager.getInstance(context).requestLogin(new ResultListener() {
                @Override
                public void onComplete() {
                    fetchTokenAndSend(eventValue, location);
                }

                @Override
                public void onFailure(int error, String msg){
                    Logger.log("LiveChatPresenter", "onLoginFail");
                    LiveReport.reportCommentSendFail(location, "Not login");
                    ToastUtils.showLong(R.string.Widget_AppCompat_ListPopupWindow);
                }
            });
        }
    }

    /**
     * Posts the text in the background. A null result or an exception rolls back the local copy
     * through removeMessage. On success the server id goes onto the message and onto the newest
     * matching entry in the list, and notifyUpdate triggers a rebind. The adapter makes only
     * messages with an id clickable.
     */
    private void insertMessage(final ChatMessage message, final String eventValue) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    YoutubeReport.reportInsert("liveChat", "liveChatInsertOnWatch");
                    Video video = YouTubeApi.sendChatMessage(liveChatId,message.messageText);
                    if (video == null) {
                        removeMessage(message, eventValue);
                    } else {
                        if (listener != null) {
                            listener.onMessageSent(eventValue);
                        }
                        message.messageId = video.id;
                        synchronized (messages) {
                            // Scanning from the end gives the id to the most recent entry with the
                            // same author and text.
                            for (int i = messages.size() - 1; i >= 0; i--) {
                                if (messages.get(i).matches(message)) {
                                    messages.get(i).messageId = message.messageId;
                                    break;
                                }
                            }
                        }
                        notifyUpdate();
                    }
                } catch (Exception e) {
                    removeMessage(message, eventValue);
                    Analytics.logError(e);
                }
            }
        });
    }

    /**
     * Removes the message from both lists by id equality, refreshes the UI, then reports
     * onMessageDeleted on the UI thread.
     */
    private void removeMessage(final ChatMessage message, final String eventValue){
        synchronized (messages) {
            messages.remove(message);
        }
        synchronized (pendingMessages) {
            pendingMessages.remove(message);
        }
        notifyUpdate();

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onMessageDeleted(eventValue);
                }
            }
        });
    }

    /**
     * Resolves the caller's message to the entry in the list, by id or by author and text. If none
     * is found, failure is reported. Otherwise the entry is removed locally first so the list
     * updates at once. Without an id the remote delete cannot be called, so the entry is parked in
     * awaitingIdMessages and reported as a success.
     */
    public void deleteMessage(ChatMessage message) {
        message = findMatchingMessage(message);
        if (message == null) {
            notifyDeleteResult(false);
            return;
        }

        synchronized (messages) {
            messages.remove(message);
        }
        notifyUpdate();

        if (TextUtils.isEmpty(message.messageId)) {
            synchronized (awaitingIdMessages) {
                awaitingIdMessages.add(message);
            }
            notifyDeleteResult(true);
        } else {
            deleteRemote(message.messageId);
        }
    }

    private void notifyDeleteResult(final boolean success) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(success) {
                    if (listener != null) {
                        listener.onDeleteSuccess();
                    }
                }else {
                    if (listener != null) {
                        listener.onDeleteFailure();
                    }
                }
            }
        });
    }


    /**
     * Returns the oldest entry that equals the message by id or matches it by author and text, or
     * null if none does.
     */
    private ChatMessage findMatchingMessage(ChatMessage message) {
        synchronized (messages) {
            for (ChatMessage chatMessage : messages) {
                if (chatMessage.equals(message) || chatMessage.matches(message)) {
                    return chatMessage;
                }
            }
        }
        return null;
    }

    /**
     * One fetched page: the token for the next request, its messages, the delay suggested by the
     * server and whether chat is disabled.
     */
    class ChatResponse {
        String nextToken;
        List<ChatMessage> items;
        long pollIntervalMillis;
        boolean disabled;

        ChatResponse(boolean disable){
            this.disabled = disable;
        }
    }
}
