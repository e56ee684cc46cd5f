/*
 * Holds one parsed Twitch chat line: sender, text and timestamp.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.chat;

public class ChatMessage {
    public String name;
    public String message;
    public long timestamp;
}
