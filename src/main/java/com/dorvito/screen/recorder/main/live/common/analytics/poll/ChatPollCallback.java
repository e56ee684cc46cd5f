/*
 * Receiver for chat poll results: a change in count, a pair of counts, or a batch of messages.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.poll;

import java.util.List;

public interface ChatPollCallback {
    void onCount(int delta);
    void onCounts(int fav, int msg);
    void onMessages(List<ChatMessage> msg);
}
