/*
 * Combines viewer counts from up to three live platforms for one multicast stream. When switched
 * on, it builds a poller for each platform whose flag is set in the shared MulticastState and
 * whose params exist, then starts each poller with the inherited target. It also listens for a
 * local status broadcast and forwards that broadcast's per-platform integers to the target. The
 * sum of the pollers' counts is exposed as formatted text, and stop() shuts down the pollers, then
 * the base task, then the receiver.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerPollTask;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.twitch.ui.ViewerCountPresenter;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.YouTubeViewerPoller;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class MulticastStatusController extends ViewerPollTask {
    /**
     * Shared settings read in onStateChanged; when it is null, turning on returns early and
     * nothing is built, started or registered.
     */
    private MulticastState state;

    /**
     * The three pollers stay null until onStateChanged(true) builds them, so each getter below
     * returns 0 and each start/stop helper skips a null one.
     */
    private YouTubeViewerPoller youtubeController;
    private com.dorvito.screen.recorder.main.live.platforms.facebook.target.ViewerPollTask facebookController;
    private ViewerCountPresenter twitchController;

    /**
     * Runs on each in-process broadcast; each platform key is handled on its own, so one intent
     * can update any subset of platforms.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatchStatus("youtube", intent);
            dispatchStatus("facebook", intent);
            dispatchStatus("twitch", intent);
        }
    };

    public MulticastStatusController(MulticastState state) {
        this.state = state;
    }

    @Override
    protected void onStateChanged(boolean on) {
        if (on) {
            if (state == null) {
                return;
            }
            // Flags 1, 2 and 4 pick YouTube, Facebook and Twitch; a poller is made only when the
            // flag is set and that platform's params object is non-null.
            if (state.isEnabled(1) && state.youtubeLive != null) {
                youtubeController = new YouTubeViewerPoller(state.youtubeLive);
                // Each YouTube poll result (count, error flag, cause) is reported to analytics
                // tagged as multicast.
                youtubeController.setListener((count, hasError, cause) -> YoutubeReport.reportApiCall(count, hasError, cause, "multicast"));
            }
            if (state.isEnabled(2) && state.facebookLive != null) {
                facebookController = new com.dorvito.screen.recorder.main.live.platforms.facebook.target.ViewerPollTask(state.facebookLive);
            }
            if (state.isEnabled(4) && state.twitchLive != null) {
                twitchController = new ViewerCountPresenter(state.twitchLive);
            }
        }
        // These starts and the receiver registration run whether on is true or false; when it is
        // false they act on whatever pollers exist from an earlier call.
        startYoutube();
        startFacebook();
        startTwitch();
        registerStatusReceiver();
    }

    @Override
    public void stop() {
        // Pollers stop first, then the base task, then the receiver is removed; the poller fields
        // are not cleared, so the getters keep returning the last counts.
        stopYoutube();
        stopFacebook();
        stopTwitch();
        super.stop();
        unregisterStatusReceiver();
    }

    /**
     * Left empty: counts come from the per-platform pollers and the status broadcast, not from a
     * poll of this task.
     */
    @Override
    protected void poll() {
    }

    @Override
    protected boolean shouldUseThread() {
        return false;
    }

    public int getYoutubeViewers() {
        if (youtubeController != null) {
            return youtubeController.getNotifiedCount();
        }
        return 0;
    }

    public int getFacebookViewers() {
        if (facebookController != null) {
            return facebookController.getPreviousCount();
        }
        return 0;
    }

    public int getTwitchViewers() {
        if (twitchController != null) {
            return twitchController.getViewerCount();
        }
        return 0;
    }

    /**
     * Returns the YouTube poller's maximum viewer figure rather than its current count; 0 when no
     * poller exists.
     */
    public int getYoutubeStatus() {
        if (youtubeController != null) {
            return youtubeController.getMaxViewers();
        }
        return 0;
    }

    @Override
    public String getPlatformName() {
        // Adds the three current counts, with 0 for any missing poller; e.g. 120 YouTube + 30
        // Facebook + 0 Twitch gives 150, which FormatUtils turns into display text.
        int count = getYoutubeViewers() + getFacebookViewers() + getTwitchViewers();
        return FormatUtils.formatCount((float)count);
    }

    /**
     * Each poller is given the same target this task holds, so all platforms feed one listener.
     */
    private void startYoutube() {
        if (youtubeController != null) {
            youtubeController.start(target);
        }
    }

    private void stopYoutube() {
        if (youtubeController != null) {
            youtubeController.stop();
        }
    }

    private void startFacebook() {
        if (facebookController != null) {
            facebookController.start(target);
        }
    }

    private void stopFacebook() {
        if (facebookController != null) {
            facebookController.stop();
        }
    }

    private void startTwitch() {
        if (twitchController != null) {
            twitchController.start(target);
        }
    }

    private void stopTwitch() {
        if (twitchController != null) {
            twitchController.stop();
        }
    }

    private void registerStatusReceiver() {
        Logger.log("blpr", "registerMultiLiveStatusReceiver");
        IntentFilter filter = new IntentFilter("action_multi_live_status");
        // LocalBroadcastManager delivers only broadcasts sent inside this process, so only in-app
        // intents with this action reach the receiver.
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).registerReceiver(statusReceiver,filter);
    }

    private void unregisterStatusReceiver() {
        Logger.log("blpr", "unregisterMultiLiveStatusReceiver");
        // Paired with registerStatusReceiver; stop() calls it after the pollers and base task are
        // stopped.
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).unregisterReceiver(statusReceiver);
    }

    private void dispatchStatus(String platform, Intent intent) {
        if (intent != null && platform != null) {
            // A missing extra reads as -1; e.g. an intent carrying only youtube=42 leads to
            // onViewerChange(42, 1), while the facebook and twitch calls return here.
            int status = intent.getIntExtra(platform, -1);
            Logger.log("blpr", platform + " status = " + status);
            if (status < 0 || target == null) {
                return;
            }
            target.onViewerChange(status, toPlatformId(platform));
        }
    }

    // platform ids reported to the target: 1 = YouTube, 2 = Facebook, 3 = Twitch, 0 = unknown
    private int toPlatformId(String platform) {
        if (TextUtils.equals(platform, "youtube")) {
            return 1;
        }
        if (TextUtils.equals(platform, "facebook")) {
            return 2;
        }
        // Twitch is 3 here but 4 in MulticastState's flag bits, so these ids cannot be used as
        // those flags.
        if (TextUtils.equals(platform, "twitch")) {
            return 3;
        }
        return 0;
    }
}
