/*
 * Immutable holder of the channel's fields, all set once in the constructor, where three of them
 * are copies of other inputs rather than separate values.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame;

/**
 * The signed-in Twitch channel, read from the /channel response.
 */
public class TwitchProfile {
    public final String channelId;
    public final String displayName;
    /** Login name; userName and authAccount carry the same value for their callers. */
    public final String name;
    public final String userName;
    public final String authAccount;
    public final String email;
    public final String logo;
    public final String url;
    /**
     * Left out of toString, as are email, logo and url.
     */
    public final String streamKey;
    /** The title new streams get: the channel's display name, as LiveRequester stores it. */
    public final String streamTitle;

    /**
     * Seven inputs fill ten fields. name is copied into userName and authAccount, and displayName
     * is copied into streamTitle.
     */
    public TwitchProfile(String channelId, String displayName, String name, String email, String logo,
                         String url, String streamKey) {
        this.channelId = channelId;
        this.displayName = displayName;
        this.name = name;
        this.userName = name;
        this.authAccount = name;
        this.email = email;
        this.logo = logo;
        this.url = url;
        this.streamKey = streamKey;
        this.streamTitle = displayName;
    }

    @Override
    public String toString() {
        return "TwitchProfile{id=" + channelId + ", name=" + name + ", displayName=" + displayName + "}";
    }
}
