/*
 * Mutable holder for the sharing flag, link readiness and link that TwitchViewModel publishes.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.activity;

public class TwitchShareState {
    public boolean sharing;
    public boolean linkReady;
    public String shareLink;
}
