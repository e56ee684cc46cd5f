/*
 * Polls a Facebook live session's chat on a fixed interval and reports new messages and a running
 * message count to the task's target. poll() fetches one page using the stored paging cursor,
 * keeps the returned messages in a shared field and advances the cursor. onPoll() then reads that
 * field, drops incomplete entries, posts the batch to the UI thread and adds its size to the
 * total, which is also posted. release() clears the total and cursor so the next session starts
 * fresh.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.chat;

import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollCallback;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollTask;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class FacebookChatPoller extends ChatPollTask {
    private String cursor;
    private List<ChatMessage> messages;
    private FacebookLiveSession session;
    protected int chatTotal = 0;
    protected int tempTotal = 0;

    public FacebookChatPoller(FacebookLiveSession session) {
        this.session = session;
        // The stored interval is in seconds and is converted to milliseconds, so a value of 5
        // gives 5000.
        long k = FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).getLiveCheckInterval();
        Logger.debug("blpr", "Facebook chat poll interval:" + k + "s.");
        this.interval = (k) * 1000l;
    }

    @Override
    protected void poll() {
        Logger.debug("blpr", "POLL CHAT......");
        // The cursor starts as null, so the first fetch is made without a paging position.
        FacebookUtils.SearchResult result = fetchChat(cursor);
        // A null result clears the messages field, so the following onPoll dispatches nothing.
        if (result == null) {
            result = new FacebookUtils.SearchResult();
            messages = null;
        } else {
            messages = result.results;
        }
        // Only a non-empty cursor from the result replaces the stored one, so a page without one
        // keeps the previous position.
        if (!TextUtils.isEmpty(result.message)) {
            cursor = result.message;
        }
    }

    private FacebookUtils.SearchResult fetchChat(String cursor) {
        return FacebookUtils.parseResult(session.getLiveId(), cursor);
    }


    @Override
    protected void onPoll() {
        // The list is filtered in place; a null list passes through unchanged and is skipped
        // below.
        messages = filterIncomplete(messages);
        if (messages != null && !messages.isEmpty()) {
            dispatchMessages(messages);
            // The list is non-empty here, so the new total always exceeds the old one by its size,
            // e.g. 10 plus 3 messages gives 13, and a count update is sent.
            tempTotal = chatTotal;
            tempTotal = tempTotal + messages.size();
            if (chatTotal != tempTotal) {
                chatTotal = tempTotal;
                Logger.debug("blpr", "mChatTotal = " + chatTotal);
                dispatchTotal(chatTotal);
            }
        }

    }


    // Removes null messages and those missing a name or content, in place.
    private List<ChatMessage> filterIncomplete(List<ChatMessage> messages) {
        // Bad entries are gathered first and removed after the loop, because removing while
        // iterating with for-each would throw ConcurrentModificationException.
        List<ChatMessage> incomplete = null;
        if (messages != null) {
            for (ChatMessage item : messages) {
                if (item == null || TextUtils.isEmpty(item.author) || TextUtils.isEmpty(item.message)) {
                    if (incomplete == null) {
                        incomplete = new ArrayList<>();
                    }
                    incomplete.add(item);
                }
            }
        }

        if (incomplete != null) {
            messages.removeAll(incomplete);
        }
        return messages;
    }


    private void dispatchMessages(final List<ChatMessage> messages) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The target is checked when the runnable runs on the UI thread, not when it is
                // posted.
                if (target != null) {
                    target.onMessages(messages);
                }
            }
        });
    }

    private void dispatchTotal(final int total) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onCounts(total, 2);
                    target.onCount(total);
                }
            }
        });
    }


    @Override
    public void stop() {
        super.stop();
    }


    @Override
    public void release() {
        super.release();
        // Resetting the counters and cursor makes a reused poller count from zero and fetch from
        // the first page.
        chatTotal = 0;
        tempTotal = 0;
        cursor = null;
    }

    public int getTotal() {
        return chatTotal;
    }

    @Override
    public String getPlatformName() {
        // Returns the chat total passed through the count formatter, not a platform label.
        return FormatUtils.formatCount((float) chatTotal);
    }
}
