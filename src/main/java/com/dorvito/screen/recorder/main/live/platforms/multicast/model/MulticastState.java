/*
 * Holds the settings of one multicast stream: a bitmask of which platforms are on, one params
 * object per platform that the status controller hands to each poller, and channel details in
 * PlatformInfo. The bits are changed only through enable and disable and are read through hasFlag.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.model;

import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveParams;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveBroadcastInfo;

public class MulticastState extends StreamInfo {
    // bit flags: 1 = YouTube, 2 = Facebook, 4 = Twitch
    private int platformFlags = 0;

    // different params from different platform
    public LiveBroadcastInfo youtubeLive = new LiveBroadcastInfo();
    public FacebookLiveSession facebookLive = new FacebookLiveSession();
    public LiveParams twitchLive = new LiveParams();

    /**
     * Channel id, name, URL and avatar; each stays null until its setter is called.
     */
    public PlatformInfo platformInfo = new PlatformInfo();

    /**
     * Counts only bits 1, 2 and 4 and ignores any other bit; e.g. flags 9 (8 | 1) give a count of
     * 1.
     */
    public int getEnabledCount() {
        int count = 0;
        if (hasFlag(platformFlags, 1)) {
            count ++;
        }
        if (hasFlag(platformFlags, 2)) {
            count ++;
        }
        if (hasFlag(platformFlags, 4)) {
            count ++;
        }
        return count;
    }

    /**
     * True only when every bit of the argument is set: isEnabled(3) needs both YouTube and
     * Facebook, and isEnabled(0) is always true.
     */
    public boolean isEnabled(int platformFlag) {
        return hasFlag(platformFlags, platformFlag);
    }

    public void enable(int platformFlag) {
        // OR leaves bits that are already set unchanged, so enabling the same platform twice has
        // no further effect.
        platformFlags |= platformFlag;
    }

    public void disable(int platformFlag) {
        // Clears only the given bits; e.g. flags 7 with disable(2) leaves 5.
        platformFlags &= (~platformFlag);
    }

    private static boolean hasFlag(int target, int flag) {
        return (target & flag) == flag;
    }

    public static class PlatformInfo {
        private String channelId;
        private String channelName;
        private String channelUrl;
        private String avatarUrl;

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getChannelName() {
            return channelName;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }

        public String getChannelUrl() {
            return channelUrl;
        }

        public void setChannelUrl(String channelUrl) {
            this.channelUrl = channelUrl;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }
    }
}
