/*
 * Callback contract through which the chat presenter reports list changes, a disabled chat, and
 * the results of sending and deleting messages.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.chat.model;

import java.util.LinkedList;
import java.util.List;

public interface ChatListener {
    /**
     * The first argument is the presenter's shared list itself, passed while its lock is held; the
     * second holds only the messages added by this poll.
     */
    void onMessagesUpdated(LinkedList<ChatMessage> messages, List<ChatMessage> newMessages);

    void onChatDisabled();

    void onDeleteSuccess();

    void onMessageSent(String eventValue);

    void onMessageDeleted(String eventValue);

    void onDeleteFailure();
}
