/*
 * Holds the values that LiveStreamHelper sends as the live-start request body. The fields are
 * public and set directly; platform defaults to 1 and the strings stay null until assigned.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.live;

public class LiveStartInfo {
    public String locale;
    public int platform=1;
    public String videoId;
    public String videoUrl;
    public String videoTitle;
    public String videoThumbUrl;
    public String channelId;
    public String channelName;
    public String channelAvatarUrl;
    /**
     * Copied from the stream config's startedAt when a config is found, otherwise left at 0.
     */
    public long subscribeCount;
    public boolean subscribeHide;
    public String liveChatId;
    public boolean liveEmbed;
    public String gameId;

    /**
     * Lists every field in declaration order, for logging.
     */
    @Override
    public String toString() {
        return "LiveStartInfo{" +
                "locale='" + locale + '\'' +
                ", platform=" + platform +
                ", videoId='" + videoId + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", videoTitle='" + videoTitle + '\'' +
                ", videoThumbUrl='" + videoThumbUrl + '\'' +
                ", channelId='" + channelId + '\'' +
                ", channelName='" + channelName + '\'' +
                ", channelAvatarUrl='" + channelAvatarUrl + '\'' +
                ", subscribeCount=" + subscribeCount +
                ", subscribeHide=" + subscribeHide + '\'' +
                ", liveChatId=" + liveChatId + '\'' +
                ", liveEmbed=" + liveEmbed +
                ", gameId=" + gameId +
                '}';
    }
}
