/*
 * Immutable view of one incoming JSON chat message, built through parse. Fields absent from the
 * JSON read as empty strings because the constructor uses optString.
 */
package com.dorvito.screen.recorder.main.live.tools.chat;

import org.json.JSONObject;

/**
 * One message of the app's live chat service, as sent over the chat socket in JSON: its type
 * (e.g. "donation") and content, and for service notices the domain, sub type and message (e.g.
 * multicast relay status).
 */
public class ChatMessage {
    private final String type;
    private final String content;
    private final String domain;
    private final String subType;
    private final String message;

    /**
     * Package-private, so code outside this package must go through parse.
     */
    ChatMessage(JSONObject json) {
        type = json.optString("type");
        content = json.optString("content");
        domain = json.optString("domain");
        subType = json.optString("subType");
        message = json.optString("message");
    }

    /** Null when the text is not a JSON object. */
    public static ChatMessage parse(String text) {
        // Catching Exception rather than only JSONException also turns other failures, such as a
        // null text, into null.
        try {
            return new ChatMessage(new JSONObject(text));
        } catch (Exception e) {
            return null;
        }
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getDomain() {
        return domain;
    }

    public String getSubType() {
        return subType;
    }

    public String getMessage() {
        return message;
    }
}
