/*
 * Combines the YouTube, Facebook and Twitch chat sources of a multicast stream behind one
 * ChatPollTask. onStateChanged(true) creates a manager only for each platform whose flag is
 * enabled in the MulticastState and whose live object exists. Every onStateChanged call then
 * starts whichever managers exist against the inherited target. stop stops them all before the
 * base class stops. shouldUseThread returns false and the poll hooks are empty, so the managers
 * fetch on their own and getPlatformName only sums their counts.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.stream;

import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollTask;
import com.dorvito.screen.recorder.main.live.platforms.facebook.chat.FacebookChatPoller;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.twitch.chat.TwitchChatManager;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.chat.LiveChatManager;
import com.dorvito.screen.recorder.utils.FormatUtils;

public class MulticastStreamController extends ChatPollTask {

    private LiveChatManager youtubeStreamer;
    private FacebookChatPoller facebookStreamer;
    private TwitchChatManager twitchStreamer;

    private MulticastState config;

    public MulticastStreamController(MulticastState config) {
        this.config = config;
    }

    @Override
    protected void onStateChanged(boolean start) {
        if (start) {
            // With no config, no managers are created and the start calls below are skipped as
            // well.
            if (config == null) {
                return;
            }

            // Platform flags: 1 = YouTube, 2 = Facebook, 4 = Twitch
            if (config.isEnabled(1) && config.youtubeLive != null) {
                youtubeStreamer = new LiveChatManager(config.youtubeLive);
                // Each YouTube API call is reported with the tag "multicast" so these calls can be
                // told apart from single-platform ones.
                youtubeStreamer.setListener((url, req, response) ->
                        YoutubeReport.reportApiCall(url, req, response, "multicast"));
            }

            if (config.isEnabled(2) && config.facebookLive != null) {
                facebookStreamer = new FacebookChatPoller(config.facebookLive);
            }

            if (config.isEnabled(4) && config.twitchLive != null) {
                twitchStreamer = new TwitchChatManager(config.twitchLive);
            }
        }

        // Also runs when start is false, starting again any managers created by an earlier
        // onStateChanged(true).
        startYoutube();
        startFacebook();
        startTwitch();
    }

    @Override
    protected boolean shouldUseThread() {
        return false;
    }

    @Override
    protected void poll() {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onPoll() {
    }

    @Override
    public String getPlatformName() {
        // Missing managers add nothing. For example, a YouTube count of 120, a Facebook total of
        // 30 and no Twitch manager give formatCount(150).
        int totalCount = 0;
        if (youtubeStreamer != null) {
            totalCount += youtubeStreamer.getCount();
        }
        if (facebookStreamer != null) {
            totalCount += facebookStreamer.getTotal();
        }
        if (twitchStreamer != null) {
            totalCount += twitchStreamer.getChatTotal();
        }
        return FormatUtils.formatCount(totalCount);
    }

    @Override
    public void stop() {
        stopYoutube();
        stopFacebook();
        stopTwitch();
        // Child managers are stopped first, then the base class stop runs.
        super.stop();
    }

    /**
     * Does nothing until onStateChanged(true) has created the YouTube manager; the Facebook and
     * Twitch pairs below follow the same rule.
     */
    public void startYoutube() {
        if (youtubeStreamer != null) {
            youtubeStreamer.start(target);
        }
    }

    public void stopYoutube() {
        if (youtubeStreamer != null) {
            youtubeStreamer.stop();
        }
    }

    public void startFacebook() {
        if (facebookStreamer != null) {
            facebookStreamer.start(target);
        }
    }

    public void stopFacebook() {
        if (facebookStreamer != null) {
            facebookStreamer.stop();
        }
    }

    public void startTwitch() {
        if (twitchStreamer != null) {
            twitchStreamer.start(target);
        }
    }

    public void stopTwitch() {
        if (twitchStreamer != null) {
            twitchStreamer.stop();
        }
    }

}
