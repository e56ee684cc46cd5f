/*
 * Holds one video's or broadcast's details as public mutable fields, with no logic or checks of
 * its own; callers fill and read them directly.
 */
package com.dorvito.screen.recorder.main.videos.live.model;

/**
 * What the YouTube Data API tells of one video or broadcast: its title, thumbnail and channel, and
 * its live statistics. Counts are null when the API leaves them out; hideViewers is non-zero when
 * the owner hides the viewer count.
 */
public class LiveBroadcastInfo {
    public String videoTitle;
    public String videoThumbnails;
    public String channelId;
    public Long viewerCount;
    public Long likeCount;
    public int hideViewers;
}
