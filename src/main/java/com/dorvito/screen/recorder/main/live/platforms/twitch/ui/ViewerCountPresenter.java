/*
 * Polls the viewer count for the channel in LiveParams, at an interval read from TwitchPrefs, and
 * passes it to the base task's target only when the value changes. poll cancels any pending
 * request under the "blpr" tag and issues a new one. viewerCallback stores the result and posts
 * any change through ThreadUtils. onStop resets both counts, so a restarted poll notifies again
 * for any count other than -1.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.ui;

import android.content.Context;

import com.android.volley.VolleyError;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerCountListener;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerPollTask;
import com.dorvito.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveParams;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveRequestQueue;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class ViewerCountPresenter extends ViewerPollTask {
    /**
     * -1 means no count has been received yet.
     */
    protected int viewerCount = -1;
    protected int notifiedCount = -1;
    private LiveParams params;

    public ViewerCountPresenter(final LiveParams liveParams) {
        this.params = liveParams;
        Context context = DuRecorderApplication.getAppContext();
        long interval = TwitchPrefs.getInstance(context).getCheckInterval();
        Logger.log("blpr", "Twitch viewer poll interval:" + interval + "s.");
        // The stored interval is in seconds; for example, 30 becomes 30000 ms.
        this.interval = interval * 1000L;
    }

    @Override
    protected void poll() {
        LiveRequestQueue.cancelAll("blpr");
        TwitchApi.getViewerCount(params.getChannelId(), "blpr", viewerCallback);
    }

    @Override
    protected void onPoll() {
        Logger.log("blpr", "notifyResult");
    }

    @Override
    protected void onStop() {
        viewerCount = -1;
        notifiedCount = -1;
    }

    private TwitchApi.ViewerCountCallback viewerCallback = new TwitchApi.ViewerCountCallback() {
        @Override
        public void onViewerCount(int count) {
            viewerCount = count;
            // Repeated values are filtered out: counts 5, 5, 7 produce notifications for 5 and 7
            // only.
            if (notifiedCount != viewerCount) {
                notifiedCount = viewerCount;
                notifyViewerCount(notifiedCount);
            }
            Logger.log("blpr", "twitch view count = " + viewerCount);
        }

        @Override
        public void onError(int code, VolleyError error) {
            Logger.log("blpr", "obtain viewer counts error.");
        }
    };

    private void notifyViewerCount(int viewerCount) {
        final int count = viewerCount;
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                // target is read when the posted runnable runs, and a null target drops the
                // update.
                if (target != null) {
                    target.onViewerCount(count, 3);
                }
            }
        });
    }

    public int getViewerCount() {
        // Returns -1 until the first count arrives, and again after onStop.
        return notifiedCount;
    }

    @Override
    public String getPlatformName() {
        // Returns the last notified count as formatted by FormatUtils.formatCount.
        return FormatUtils.formatCount((float) notifiedCount);
    }
}
