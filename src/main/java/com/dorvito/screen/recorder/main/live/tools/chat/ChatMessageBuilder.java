/*
 * Fluent builder in which each setter writes one key into a shared JSONObject and returns the same
 * builder, and build serializes whatever has been set so far.
 */
package com.dorvito.screen.recorder.main.live.tools.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON text of a chat message for ChatSocketManager.sendMessage.
 */
public class ChatMessageBuilder {
    private final JSONObject json = new JSONObject();

    public ChatMessageBuilder setUid(String uid) {
        return put("uid", uid);
    }

    public ChatMessageBuilder setRoom(String room) {
        return put("room", room);
    }

    public ChatMessageBuilder setType(String type) {
        return put("type", type);
    }

    public ChatMessageBuilder setContent(String content) {
        return put("content", content);
    }

    /**
     * A null value removes the key rather than storing it, so setting a key to null undoes an
     * earlier set.
     */
    private ChatMessageBuilder put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
            // only thrown for a null key
        }
        return this;
    }

    /**
     * The JSONObject is reused, so setters called after build change the output of later build
     * calls.
     */
    public String build() {
        return json.toString();
    }
}
