/*
 * Polls YouTube for channels that subscribed during a live stream and passes them on as goal
 * events and as one robot message per batch. start() creates a handler thread, takes the two most
 * recent subscribers there as a baseline, and then starts the underlying PollTask. Each poll()
 * pages through recent subscribers, finds where the baseline pair sits to separate new entries
 * from old ones, collects the newer ones into resultSubscribers, and moves the baseline to the new
 * head. onPoll() drains resultSubscribers, skipping channels already sent, dispatches a GoalInfo
 * for each remaining one, and posts the network send to the handler thread. stop() quits the
 * thread and clears every list so a later start() begins again.
 */
package com.dorvito.screen.recorder.main.live.platforms;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.RobotApi;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Comment;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.CommentList;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Owner;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfoSource;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.PollTask;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model.RobotInfo;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsLimited;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsNone;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionListSource extends PollTask<Object> {
    /**
     * Channels collected across pages in a single poll; lower indexes are treated as newer.
     */
    private List<ChannelInfo> pendingSubscribers;
    /**
     * New channels waiting for onPoll, which clears the list after each drain.
     */
    private List<ChannelInfo> resultSubscribers;
    /**
     * Up to two channels from the head of the last fetch. The next poll searches for them to find
     * where the new entries end.
     */
    private List<ChannelInfo> topSubscribers;
    /**
     * Channels already dispatched, compared with ChannelInfo.equals. Created by start's baseline
     * task, and onPoll does nothing while it is null.
     */
    private List<ChannelInfo> sentSubscribers;
    /**
     * Runs on handlerThread and carries the baseline fetch and the robot send.
     */
    private Handler handler;
    private HandlerThread handlerThread;

    /**
     * Created lazily by getInstance with double-checked locking.
     */
    private static SubscriptionListSource instance = null;

    private SubscriptionListSource() {
        // The setting is in seconds; for example, 30 becomes 30000 ms. It is read only once
        // because the instance is a singleton.
        setInterval(YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getSyncInterval() * 1000L);
    }

    public static SubscriptionListSource getInstance() {
        if (instance == null) {
            synchronized (SubscriptionListSource.class) {
                if (instance == null) {
                    instance = new SubscriptionListSource();
                }
            }
        }
        return instance;
    }

    @Override
    protected void poll() {
        if (!YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isAutoEnableInLive()) {
            return;
        }
        // Polling needs either fourth option set, or the message robot enabled with subscribe
        // messages turned on.
        if (LiveOptionsNone.getOptions(DuRecorderApplication.getAppContext()).isFourthOptionSet()
                || LiveOptionsLimited.getOptions(DuRecorderApplication.getAppContext()).isFourthOptionSet()
                || (LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).isMessageRobotEnabled() &&
                LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).isRobotSendSubscribeMsg())) {

            if (pendingSubscribers == null) {
                pendingSubscribers = new ArrayList<>();
            }
            if (resultSubscribers == null) {
                resultSubscribers = new ArrayList<>();
            }
            if (topSubscribers == null) {
                topSubscribers = new ArrayList<>();
            }
            // Only the per-poll buffer is cleared here; resultSubscribers keeps entries until
            // onPoll drains them.
            pendingSubscribers.clear();
            pollPage(null, 0);
        } else {
            Logger.log("SubscriptionListSource", "user refuse auth offline access and other reason.");
        }
    }


    private void pollPage(String givenToken, int pageIndex) {
        // Guards against a call made before poll() has created the lists.
        if (pendingSubscribers == null) {
            return;
        }
        SubscriptionPage subscriptionPage = null;
        int nums = pageIndex + 1;
        long maxResult = 50L;
        try {
            Logger.log("SubscriptionListSource", "poll data on page:" + nums);
            // The first page asks for 10 entries and later pages for 50, so three pages scan at
            // most 110 entries.
            maxResult = nums == 1 ? 10L : 50L;
            YoutubeReport.reportListQuery("subscriptions", "subscriptionListLiving");
            // A null API response becomes a null page, which adds no channels.
            subscriptionPage = toPage(YouTubeApi.getRecentSubscribers(givenToken, maxResult));
            List<ChannelInfo> channels = parseChannels(subscriptionPage);
            pendingSubscribers.addAll(channels);
        } catch (Exception e) {
        }

        // A failed or empty fetch leaves every list unchanged.
        if (subscriptionPage != null && pendingSubscribers.size() != 0) {
            // With no baseline, up to the first 10 channels count as new and the head becomes the
            // baseline.
            if (topSubscribers.size() == 0) {
                keepTopTwo(pendingSubscribers);
                finishPolling();
            } else {
                int index = findNewestIndex(pendingSubscribers);
                Logger.log("SubscriptionListSource", "find last newest subscriber position:" + index);
                if (index < 0) {
                    // Last known subscribers not on this page: fetch the next one, at most three pages
                    if (subscriptionPage.nextPageToken == null) {
                        keepTopTwo(pendingSubscribers);
                        finishPolling();
                    } else {
                        Logger.log("SubscriptionListSource", "poll nums:" + nums);
                        // nums goes 1, 2, 3 across the recursive calls. If the baseline is still
                        // missing on page three, the search stops and up to the first 10 channels
                        // count as new.
                        if (nums >= 3) {
                            keepTopTwo(pendingSubscribers);
                            finishPolling();
                        } else {
                            pollPage(subscriptionPage.nextPageToken, nums);
                        }
                    }
                } else {
                    if (pendingSubscribers.size() > 0) {
                        // Entries above index are newer than the baseline. For example, with the
                        // baseline found at index 3, positions 2, 1 and 0 are added in that order
                        // and then reversed.
                        for (int i = index - 1; i > -1; i--) {
                            resultSubscribers.add(pendingSubscribers.get(i));
                        }
                        try {
                            Collections.reverse(resultSubscribers);
                        } catch (Exception e) {
                        }
                        // The head of this fetch becomes the baseline for the next poll.
                        keepTopTwo(pendingSubscribers);
                    }
                }
            }
        }
    }

    /**
     * Copies at most the first two entries, skipping the nulls that parseChannels may add.
     */
    private void keepTopTwo(List<ChannelInfo> subList) {
        topSubscribers.clear();
        for (int i = 0; i < subList.size() && i <= 1; i++) {
            ChannelInfo info = subList.get(i);
            if (info != null) {
                topSubscribers.add(info);
            }
        }
    }

    private void finishPolling() {
        // Takes at most 10 channels from the head of the collected list.
        if (pendingSubscribers.size() >= 10) {
            resultSubscribers.addAll(pendingSubscribers.subList(0, 10));
        } else {
            resultSubscribers.addAll(pendingSubscribers);
        }
        try {
            // Reverses the whole list, including any entries left over from an earlier poll.
            Collections.reverse(resultSubscribers);
        } catch (Exception e) {
        }
    }

    private SubscriptionPage toPage(CommentList commentList) {
        return commentList != null ? new SubscriptionPage(commentList.nextPageToken, commentList.items) : null;
    }

    private List<ChannelInfo> parseChannels(SubscriptionPage page) {
        List<ChannelInfo> infos = new ArrayList<>();
        if (page != null) {
            List<Comment> subscriptionList = page.channels;
            for (int i = 0; subscriptionList != null && i < subscriptionList.size(); i++) {
                // Items without a channel, id or name add null entries; keepTopTwo and onPoll skip
                // them.
                infos.add(toChannelInfo(subscriptionList.get(i)));
            }
        }
        return infos;
    }

    private ChannelInfo toChannelInfo(Comment data) {
        ChannelInfo info = null;
        if (data != null && data.channel != null) {
            Owner snippet = data.channel;
            if (snippet != null && !TextUtils.isEmpty(snippet.displayName) && !TextUtils.isEmpty(snippet.id)) {
                info = new ChannelInfo();
                info.channelId = snippet.id;
                info.channelTitle = snippet.displayName;
            }
        }
        return info;
    }

    /**
     * Requires a non-empty topSubscribers, which the caller checks, and relies on indexOf using
     * ChannelInfo.equals. If the two baseline channels are found next to each other, it returns
     * the first one's position. If both are found apart, it returns the lower position, and if
     * only one is found, it returns that one. With a single-entry baseline, secondPos stays -1, so
     * firstPos is returned. For example, 5 and 6 give 5, 6 and 2 give 2, and -1 and 4 give 4.
     */
    private int findNewestIndex(List<ChannelInfo> newSubscribers) {
        if (newSubscribers == null || newSubscribers.size() <= 0) {
            Logger.log("SubscriptionListSource", "find return: -1");
            return -1;
        } else {
            int firstPos = 0;
            int secondPos = -1;
            onSubscriptionsChanged(topSubscribers);
            if (topSubscribers.size() > 1) {
                firstPos = newSubscribers.indexOf(topSubscribers.get(0));
                secondPos = newSubscribers.indexOf(topSubscribers.get(1));
            } else {
                firstPos = newSubscribers.indexOf(topSubscribers.get(0));
            }
            Logger.log("SubscriptionListSource", "find firstPos:" + firstPos + ", secondPos:" + secondPos);
            if (firstPos == -1 || secondPos == -1) {
                if (firstPos == -1 && secondPos == -1) {
                    return -1;
                } else {
                    return Math.max(firstPos, secondPos);
                }
            } else {
                if (firstPos + 1 == secondPos) {
                    return firstPos;
                } else {
                    return Math.min(firstPos, secondPos);
                }
            }
        }
    }

    @Override
    protected void onPoll() {
        // Does nothing until start's baseline task and poll() have created the lists and the
        // handler.
        if (resultSubscribers == null || sentSubscribers == null || handler == null) {
            return;
        }
        Logger.log("SubscriptionListSource", "result subscriber counts:" + resultSubscribers.size());
        List<RobotInfo> robotInfos = new ArrayList<>();
        for (int i = 0; i < resultSubscribers.size(); i++) {
            ChannelInfo subscriber = resultSubscribers.get(i);
            // Skips null and already-sent channels. Each remaining one gets a type 1 GoalInfo
            // dispatched on the calling thread and joins the robot batch.
            if (subscriber != null && !sentSubscribers.contains(subscriber)) {
                GoalInfo info = new GoalInfo();
                info.setType(1);
                info.setName(subscriber.channelTitle);
                GoalInfoSource.getInstance().dispatchGoalInfo(info);
                RobotInfo robotInfo = new RobotInfo();
                robotInfo.channelId = subscriber.channelId;
                robotInfo.channelName = subscriber.channelTitle;
                robotInfos.add(robotInfo);
            }
        }
        if (robotInfos.size() > 0) {
            // The whole batch goes out in one request on the handler thread, and an IOException is
            // dropped.
            handler.post(() -> {
                try {
                    Logger.log("SubscriptionListSource", "send subscribers to server.");
                    ApiClient.create(RobotApi.class).sendSubscriptionMessage(YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveChatId(),
                            robotInfos).execute();
                } catch (IOException e) {
                }
            });
        }
        // Every result is marked as sent and then cleared, so the next onPoll starts empty.
        sentSubscribers.addAll(resultSubscribers);
        resultSubscribers.clear();
    }

    private void onSubscriptionsChanged(List<ChannelInfo> subScribers) {

    }

    public void start() {
        // Unlike poll(), this check does not require the message robot to be enabled.
        boolean isRequestOfflineAccess = LiveOptionsLimited.getOptions(DuRecorderApplication.getAppContext()).isFourthOptionSet()
                || LiveOptionsNone.getOptions(DuRecorderApplication.getAppContext()).isFourthOptionSet()
                || LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).isRobotSendSubscribeMsg();
        // A live handlerThread means the source is already running, so repeated calls are ignored
        // until stop().
        if (!isRequestOfflineAccess || handlerThread != null) {
            return;
        }
        handlerThread = new HandlerThread("SubscriptionListSource");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // The baseline fetch asks for the two most recent subscribers. super.start runs even if
        // the fetch throws; then topSubscribers keeps its old value, and an empty baseline makes
        // the first poll treat up to 10 channels as new.
        handler.post(() -> {
            try {
                Logger.log("SubscriptionListSource", "first poll refrence::::::::::::");
                YoutubeReport.reportListQuery("subscriptions", "subscriptionListLiving");
                sentSubscribers = new ArrayList<>();
                topSubscribers = parseChannels(toPage(YouTubeApi.getRecentSubscribers(null, 2L)));
                Logger.log("SubscriptionListSource", "subscription reference:");
                onSubscriptionsChanged(topSubscribers);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.start(null);
        });
    }

    public void stop() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        if (handler != null) {
            // Drops any baseline or send tasks that are still queued on the handler.
            handler.removeCallbacksAndMessages(null);
        }
        if (pendingSubscribers != null) {
            pendingSubscribers.clear();
        }
        if (resultSubscribers != null) {
            resultSubscribers.clear();
        }
        if (topSubscribers != null) {
            topSubscribers.clear();
        }
        if (sentSubscribers != null) {
            sentSubscribers.clear();
        }
        super.stop();
    }

    /**
     * Holds one API page: the token for the next page and the raw items.
     */
    private class SubscriptionPage {
        String nextPageToken;
        List<Comment> channels;

        SubscriptionPage(String token, List<Comment> data) {
            this.nextPageToken = token;
            this.channels = data;
        }
    }

    /**
     * Two channels are equal only when both id and title match; indexOf and contains rely on this,
     * so a renamed channel no longer matches.
     */
    private class ChannelInfo {
        String channelId;
        String channelTitle;

        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof ChannelInfo) {
                ChannelInfo info = ((ChannelInfo) obj);
                if (TextUtils.equals(info.channelTitle, channelTitle)
                        && TextUtils.equals(info.channelId, channelId)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "channelId=" + channelId + ",channelTitle=" + channelTitle;
        }
    }
}
