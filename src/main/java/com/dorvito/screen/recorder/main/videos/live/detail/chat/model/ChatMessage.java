/*
 * Value object for one chat message. Equality is by message id. matches() compares the author
 * channel and the text, so a message can still be found before it has an id.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.chat.model;

import android.text.TextUtils;

public class ChatMessage {
    public String messageId;
    public String authorChannelId;
    public String authorName;
    public String messageText;
    public SendType sendType;

    public ChatMessage(String messageId, String authorChannelId, String authorName, String messageText, SendType sendType){
        this.messageId = messageId;
        this.authorChannelId = authorChannelId;
        this.authorName = authorName;
        this.messageText = messageText;
        this.sendType = sendType;
    }

    @Override
    public boolean equals(Object obj) {
        ChatMessage message = (ChatMessage) obj;
        // Two messages with the same id are equal. TextUtils.equals also treats two null ids as
        // equal.
        if (this == obj || TextUtils.equals(messageId, message.messageId)){
            return true;
        }

        return super.equals(obj);
    }

    /**
     * Used to pair a locally held message with its server copy by author and text alone. Two
     * identical texts from one author therefore match each other.
     */
    public boolean matches(ChatMessage chatMessage) {
        return TextUtils.equals(authorChannelId, chatMessage.authorChannelId)
                && TextUtils.equals(messageText, chatMessage.messageText);
    }

    public enum SendType{
        CLIENT_SEND, NORMAL
    }
}
