/*
 * Polls a YouTube live chat page by page, hands new messages and a running count to the poll
 * target on the main thread, and sends chat messages for the user. poll and onPoll override
 * ChatPollTask hooks. poll fetches a page into pendingMessages and drops messages already injected
 * through onMessage. onPoll filters out incomplete entries, records them as displayed, dispatches
 * them and updates the total. Sending runs on a background thread: a sent message gets a status
 * and is passed to postMessage, and the result goes to the caller's listener.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.chat;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Video;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.VideoPage;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollCallback;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollListener;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollTask;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeErrorWrapper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveBroadcastInfo;
import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.LiveChatException;
import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class LiveChatManager extends ChatPollTask {

    private static final String TAG = "ytblvchtmngr";
    /**
     * Running number of messages dispatched since creation or the last release; it is reported to
     * the target and returned by getCount.
     */
    private int totalCount = 0;
    /**
     * Only a scratch value in onPoll for the new total.
     */
    private int previousCount = 0;
    private LiveBroadcastInfo broadcast;
    /**
     * Page token from the last successful fetch; it is kept when a fetch fails, so the same page
     * is requested again, and release resets it.
     */
    private String nextPageToken;
    /**
     * Hand-off list: poll or onMessage fills it, and onPoll consumes it and sets it back to null.
     */
    private List<Video> pendingMessages;
    /**
     * Holds milliseconds once the constructor has scaled it, and serves as the lower bound for the
     * poll interval.
     */
    private long pollIntervalSeconds;
    /**
     * Messages passed to the target in the latest onPoll; onMessage checks injected messages
     * against this list.
     */
    private List<Video> displayedMessages = new ArrayList<>();
    /**
     * Messages injected via onMessage since the last fetch; the next fetched page drops items with
     * the same ids, and then this list is emptied.
     */
    private List<Video> receivedMessages = new ArrayList<>();
    /**
     * Reason of the last reported fetch error, used to skip reporting the same reason twice in a
     * row.
     */
    private String lastErrorMessage;
    private YoutubeReport.ReportListener listener;
    private String lastSendErrorMessage;

    public LiveChatManager(LiveBroadcastInfo broadcast) {
        this.broadcast = broadcast;
        pollIntervalSeconds = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveCheckInterval();
        Logger.log(TAG, "YouTube chat poll interval:" + pollIntervalSeconds + "s.");
        // The setting is in seconds, so a value of 5 becomes 5000 ms for the base class interval.
        pollIntervalSeconds = pollIntervalSeconds * 1000;
        interval = pollIntervalSeconds;
    }

    public void setListener(YoutubeReport.ReportListener listener) {
        this.listener = listener;
    }

    @Override
    protected void poll() {
        Logger.log(TAG, "POLL CHAT......");
        // Without this setting enabled, nothing is fetched and pendingMessages keeps its current
        // value.
        if (!YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isAutoEnableInLive()) {
            Logger.log(TAG, "user refuse auth offline access.");
            return;
        }
        if (broadcast.getTags() == null) {
            Logger.log(TAG, "Failed to poll chat,chat id is null.");
            return;
        }
        PollResult res = fetchChat(broadcast.getTags(), nextPageToken);
        if (res != null) {
            // The server value can only lengthen the interval: 2000 against a 5000 ms floor leaves
            // 5000.
            interval = Math.max(res.pollingMillis, pollIntervalSeconds);
            pendingMessages = res.messages;
            removeDuplicates(pendingMessages);
            nextPageToken = res.nextPageToken;
        } else {
            // A failed fetch leaves nothing for onPoll to dispatch.
            pendingMessages = null;
        }
    }


    @Override
    protected void onPoll() {
        Logger.log(TAG, "notifyResult ....");
        // Filtering before updateDisplayed keeps incomplete entries out of the displayed list as
        // well as out of the dispatch.
        filterInvalid(pendingMessages);
        updateDisplayed(pendingMessages);
        if (pendingMessages != null && !pendingMessages.isEmpty()) {
            dispatchMessages(pendingMessages);
            // The new total is the old total plus this batch, so 5 plus 3 new messages gives 8,
            // which is stored and sent to the target.
            previousCount = totalCount;
            previousCount += pendingMessages.size();
            if (totalCount != previousCount) {
                totalCount = previousCount;
                notifyCount(totalCount);
            }
        }
        // Cleared so the same batch is not dispatched again.
        pendingMessages = null;
    }

    private void updateDisplayed(List<Video> pendingMessages) {
        displayedMessages.clear();
        if (pendingMessages != null) {
            displayedMessages.addAll(pendingMessages);
        }
    }

    /**
     * Drops null items and items lacking a status, a snippet, publishedAt or privacyStatus.
     * Matches are collected first and removed after the loop, since removing inside a for-each
     * over an ArrayList throws ConcurrentModificationException; the same list is changed in place
     * and returned.
     */
    private List<Video> filterInvalid(List<Video> pendingMessages) {
        List<Video> invalid = null;
        if (pendingMessages != null) {
            for (Video item : pendingMessages) {
                if (item == null || item.status == null || item.snippet == null
                        || TextUtils.isEmpty(item.snippet.publishedAt) || TextUtils.isEmpty(item.status.privacyStatus)) {
                    if (invalid == null) {
                        invalid = new ArrayList<>();
                    }
                    invalid.add(item);
                }
            }
        }
        if (invalid != null) {
            pendingMessages.removeAll(invalid);
        }
        return pendingMessages;
    }

    /**
     * Compares each fetched item with every injected one by id and removes matches after the loop.
     * receivedMessages is cleared even when the page is null, so an injected message is checked
     * against one fetch only.
     */
    private void removeDuplicates(List<Video> pendingMessages) {
        List<Video> duplicates = null;
        if (pendingMessages != null) {
            for (Video item : pendingMessages) {
                for (Video d : receivedMessages) {
                    if (item != null && d != null && TextUtils.equals(item.id, d.id)) {
                        if (duplicates == null) {
                            duplicates = new ArrayList<>();
                        }
                        duplicates.add(item);
                    }
                }
            }
        }
        if (duplicates != null) {
            pendingMessages.removeAll(duplicates);
        }
        receivedMessages.clear();
    }

    private void dispatchMessages(List<Video> pendingMessages) {
        final List<ChatMessage> messages = new ArrayList<ChatMessage>();
        if (pendingMessages != null) {
            for (Video messageResource : pendingMessages) {
                ChatMessage message = toUiMessage(messageResource);
                messages.add(message);
            }
        }
        // The list is built on the calling thread and delivered on the main thread; target is
        // checked there because it may change before the runnable runs.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (target != null)
                    target.onMessages(messages);
            }
        });
    }

    private ChatMessage toUiMessage(Video messageResource) {
        // Every converted message gets type 1; fields that come from a null status or snippet stay
        // at their defaults.
        ChatMessage message = new ChatMessage();
        message.type = 1;
        if (messageResource != null) {
            if (messageResource.status != null) {
                message.author = messageResource.status.privacyStatus;
                message.id = messageResource.status.uploadStatus;
            }
            if (messageResource.snippet != null) {
                message.message = messageResource.snippet.publishedAt;
            }
        }
        return message;
    }

    private void notifyCount(final int count) {
        ThreadUtils.runOnMainThread(() -> {
            if (target != null) {
                target.onCounts(count, 1);
            }
        });
    }

    private PollResult toPollResult(VideoPage resp) {
        // A null response yields a result with zero counts and a null token and message list,
        // which poll still accepts: the interval falls back to the floor and nothing is
        // dispatched.
        PollResult result = new PollResult();
        if (resp != null) {
            VideoPage.PageInfo pageInfo = resp.pageInfo;
            if (pageInfo != null) {
                result.totalCount = pageInfo.resultsPerPage;
            } else {
                result.totalCount = 0;
            }
            result.nextPageToken = resp.nextPageToken;
            result.pollingMillis = resp.totalResults;
            Logger.log(TAG, "Total:" + result.totalCount + ", pollingMills:" + result.pollingMillis + "nextPgToken:" + result.nextPageToken);
            result.messages = resp.items;
            if (result.messages != null) {
                List<Video> messages = result.messages;
                // Logs each message through YouTubeApi.formatSuperChatMessage; the result's
                // messages are the response items unchanged.
                for (int i = 0; i < messages.size(); i++) {
                    Video resource = messages.get(i);
                    if (resource != null) {
                        Video.VideoSnippet snippet = resource.snippet;
                        String msgInfo = YouTubeApi.formatSuperChatMessage(snippet.publishedAt, resource.status, snippet.localized);
                        Logger.log(TAG, msgInfo);
                    }
                }
            }
        }
        return result;
    }

    private PollResult fetchChat(String recordId, String nextPageToken) {
        PollResult result = null;
        try {
            if (listener != null) {
                // The report is sent before the request, so it counts attempts, failed ones
                // included.
                listener.onReport("list", "liveChat", "liveChatListLiving");
            }
            result = toPollResult(YouTubeApi.getLiveChatMessages(recordId, nextPageToken));
        } catch (Exception e) {
            // Any exception, including one from toPollResult, is reported and turns into a null
            // result.
            handleError(e);
        }
        return result;
    }

    @Override
    public void start(ChatPollCallback callback) {
        super.start(callback);

    }

    @Override
    public void stop() {
        super.stop();
    }


    @Override
    public void release() {
        // Resets the counts and the page token, so a later start counts from zero and reads from
        // the first page; the message lists are left as they are.
        super.release();
        totalCount = 0;
        previousCount = 0;
        nextPageToken = null;
    }

    private void handleError(Exception e) {
        // Only YouTubeJsonResponseException fills code, message and reason; other exceptions keep
        // code -1 and a null reason.
        int code = -1;
        String reason = null;
        String message = null;
        if (e instanceof YouTubeJsonResponseException) {
            YoutubeErrorWrapper error = new YoutubeErrorWrapper((YouTubeJsonResponseException) e);
            code = error.getCode();
            message = error.getMessage();
            reason = error.getReason();
        }
        // Repeated reasons are skipped. Other exceptions have a null reason and lastErrorMessage
        // also starts null, so such an error is skipped until a non-null reason has been reported.
        if (TextUtils.equals(lastErrorMessage, reason)) {
            return;
        }
        lastErrorMessage = reason;
        String tag = String.valueOf(code);
        // Tag example: code 403 with message "Forbidden" gives "403_Forbidden", while a blank
        // message leaves "403".
        if (message != null && message.trim().length() > 0) {
            tag = tag + "_" + message;
        }
        LiveReport.reportLiveError("YouTube", tag, new LiveChatException(reason, e));
    }

    public int getCount() {
        return totalCount;
    }

    @Override
    public String getPlatformName() {
        return FormatUtils.formatCount((float) totalCount);
    }

    @Override
    protected boolean onMessage(Object message) {
        if (message instanceof Video) {
            Video resource = (Video) message;
            for (Video d : displayedMessages) {
                if (d != null && TextUtils.equals(d.id, resource.id)) {
                    return false;
                }
            }
            pendingMessages = new ArrayList<>(1);
            pendingMessages.add(resource);
            receivedMessages.add(resource);
            return true;
        }
        return false;
    }

    /**
     * Error code 16 goes to the listener when the login request fails; the message itself is sent
     * by doSendMessage.
     */
    public void sendMessage(String message, final ChatPollListener listener) {
        YouTubeLoginManager manager = YouTubeLoginManager.getInstance(DuRecorderApplication.getAppContext());
        if (manager.isLoggedOut()) {
            doSendMessage(message, listener);
        } else {
            manager.requestLogin(new ResultListener() {
                @Override
                public void onComplete() {
                    doSendMessage(message, listener);
                }

                @Override
                public void onFailure(int code, String msg) {
                    Logger.log(TAG, "send failed, not login.");
                    if (listener != null) {
                        listener.onError(16, null);
                    }
                }
            });
        }
    }

    private void doSendMessage(String message, final ChatPollListener listener) {
        ThreadUtils.runOnBackground(() -> {
            try {
                // Codes passed to the listener: 17 when there is no chat id, 18 when the API
                // returns nothing, and 19 when an exception is thrown.
                if (broadcast == null || TextUtils.isEmpty(broadcast.getTags())) {
                    notifySendFailure(17, null, listener);
                    return;
                }
                if (LiveChatManager.this.listener != null) {
                    LiveChatManager.this.listener.onReport("insert", "liveChat", "liveChatInsertLiving");
                }
                Video msg = YouTubeApi.sendChatMessage(broadcast.getTags(), message);
                if (msg == null) {
                    notifySendFailure(18, null, listener);
                } else {
                    // The sent message gets a status carrying the stored token as privacyStatus,
                    // because filterInvalid drops items without a status or with an empty
                    // privacyStatus.
                    msg.status = new Video.VideoStatus();
                    msg.status.privacyStatus = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveChatToken();
                    postMessage(msg);
                    Logger.log(TAG, "send success...");
                    Logger.log(TAG, String.format("chat = %s,  %s , %s", msg.id, msg.status.privacyStatus, msg.snippet.publishedAt));
                    notifySendSuccess(toUiMessage(msg), listener);
                }
            } catch (Exception e) {
                Logger.log(TAG, "send exception...");
                notifySendFailure(19, e, listener);
                // Every failure reaches the listener, but analytics logging is skipped when the
                // exception message matches the previous one.
                if (TextUtils.equals(lastSendErrorMessage, e.getMessage())) {
                    return;
                }
                lastSendErrorMessage = e.getMessage();
                Analytics.logError(e);
            }
        });
    }

    private void notifySendSuccess(ChatMessage message, ChatPollListener listener) {
        ThreadUtils.runOnMainThread(() -> {
            if (listener != null) {
                listener.onMessages(message);
            }
        });
    }

    public void notifySendFailure(final int code, Exception e, final ChatPollListener listener) {
        // Delivered on the main thread; the log line is written only when a listener exists.
        ThreadUtils.runOnMainThread(() -> {
            if (listener != null) {
                listener.onError(code, e);
                Logger.log(TAG, "send faild, code = " + code);
            }
        });
    }

    /**
     * One parsed page: totalCount comes from the page info, pollingMillis sets the poll delay,
     * nextPageToken is used for the next request, and messages holds the items.
     */
    class PollResult {
        int totalCount;
        long pollingMillis;
        String nextPageToken;
        List<Video> messages;
    }
}
