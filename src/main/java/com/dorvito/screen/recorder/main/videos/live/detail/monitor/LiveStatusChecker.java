/*
 * Polls the stored broadcast info for one video and posts its viewer count to a listener, or its
 * like count when viewers are hidden. start lazily builds one MessagePoller and one PollTask. The
 * task's isComplete runs refreshViewers on each poll. stop halts that task but keeps both objects
 * for a later start. release stops, releases and clears both, so the next start rebuilds them. The
 * listener is reached through ThreadUtils.post rather than being called directly on the polling
 * path.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.monitor;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeStreamStore;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.videos.live.model.LiveBroadcastInfo;
import com.dorvito.screen.recorder.media.util.MessagePoller;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

/**
 * 周期性地查询直播视频信息，并把在线人数（或点赞人数）回调给界面显示。
 */
public class LiveStatusChecker {
    /**
     * Read on each poll and then used inside the posted Runnable; when it is null, counts are
     * still fetched but not delivered.
     */
    private ViewersListener listener;
    private MessagePoller.PollTask pollTask;
    private MessagePoller scheduler;

    private String videoId;

    public LiveStatusChecker(String videoId) {
        this.videoId = videoId;
    }


    // 视频信息为空或需要隐藏在线人数时返回false。
    private boolean refreshViewers() {
        YoutubeReport.reportListQuery("videos", "curViewersListOnWatch");
        LiveBroadcastInfo broadcastInfo = YouTubeStreamStore.getBroadcastInfo(videoId);
        if (broadcastInfo == null) {
            Logger.d("LiveStatusChecker", "video info is null");
            return false;
        }

        // A missing count is sent as "0" rather than skipped, so a set listener gets a string
        // whenever the info exists.
        final String maxViewersCount = broadcastInfo.viewerCount == null ? Integer.toString(0) : broadcastInfo.viewerCount.toString();
        final String maxLikesCount = broadcastInfo.likeCount == null ? Integer.toString(0) : broadcastInfo.likeCount.toString();
        // Any nonzero hideViewers value hides viewers; the like count is then sent in place of the
        // viewer count, with needHideViewers set to true.
        final boolean needHideViewers = broadcastInfo.hideViewers != 0;
        if (listener != null) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    listener.onViewersChanged(needHideViewers ? maxLikesCount : maxViewersCount, needHideViewers);
                }
            });
        }

        // True only when the info exists and viewers are visible; this is the value isComplete
        // hands back to the poller.
        return !needHideViewers;
    }

    public void start() {
        if (scheduler == null) {
            scheduler = new MessagePoller();
        }
        if (pollTask == null) {
            // The int cast applies to the setting before it is multiplied by 1000, so a setting of
            // 15 gives 15000. It is read only when the task is first built, so a changed setting
            // takes effect only after release and a new start.
            int interval = (int) YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getOnlineVideoPollInterval() * 1000;
            pollTask = new MessagePoller.PollTask(interval, 21556) {
                @Override
                public boolean isComplete(Object obj) {
                    return refreshViewers();
                }
            };
        }
        // After stop, a later start reuses the same task and interval.
        scheduler.start(pollTask, false, true);
    }

    public void stop() {
        if (scheduler != null) {
            scheduler.stop(pollTask, false);
        }
    }

    public void release() {
        if (scheduler != null) {
            scheduler.stop(pollTask, false);
            scheduler.release();

            scheduler = null;
            pollTask = null;
        }
    }

    public void setListener(ViewersListener listener) {
        this.listener = listener;
    }

    public interface ViewersListener {
        void onViewersChanged(String viewers, boolean needHideViewers);
    }

}
