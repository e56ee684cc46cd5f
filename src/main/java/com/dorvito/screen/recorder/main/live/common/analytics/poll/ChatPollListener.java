/*
 * Receiver for chat errors, given as a code and an exception, or for single messages.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.poll;

public interface ChatPollListener {
    void onError(int code, Exception e);
    void onMessages(ChatMessage msg);
}
