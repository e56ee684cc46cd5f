/*
 * Polls the YouTube API for a live broadcast's concurrent viewer count at the interval stored in
 * settings and tracks the peak. It overrides ViewerPollTask hooks: poll() fetches and stores
 * viewerCount, onPoll() pushes it to the target through ThreadUtils.post only when it differs from
 * the last pushed value, and onStop() zeroes all counters. Fetch failures are reported through
 * LiveReport, except when the message equals the previous one.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.tools;

import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerCountListener;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerPollTask;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeErrorWrapper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveBroadcastInfo;
import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.math.BigInteger;

public class YouTubeViewerPoller extends ViewerPollTask {

    /**
     * Peak count seen; raised only in poll() and reset to 0 in onStop().
     */
    private int maxViewers;

    /**
     * Last value sent to the target. It starts at 0, so a first count of 0 is never pushed.
     */
    protected int notifiedCount = 0;
    protected int viewerCount = 0;
    private LiveBroadcastInfo liveSession;
    private String lastError;
    private YoutubeReport.ReportListener listener;

    public YouTubeViewerPoller (LiveBroadcastInfo liveSession) {
        this.liveSession = liveSession;
        // The setting is in seconds and the inherited interval is in milliseconds; for example, a
        // stored 10 becomes 10000.
        loadPollInterval();
    }

    public void setListener(YoutubeReport.ReportListener listener) {
        this.listener = listener;
    }

    private void loadPollInterval() {
        long liveVideoInterval = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveVideoInterval();
        Logger.log("blpr", "YouTube viewer poll interval:" + liveVideoInterval + "s.");
        this.interval = liveVideoInterval * 1000L;
    }

    @Override
    protected void poll() {
        // When this setting is off, nothing is fetched and viewerCount keeps its previous value.
        boolean notifyAll = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isAutoEnableInLive();
        if (!notifyAll) {
            Logger.log("blpr", "user refuse auth offline access.");
            return;
        }

        try {
            BigInteger bigInteger = fetchViewerCount();
            // intValue keeps only the low 32 bits of the BigInteger.
            viewerCount = bigInteger.intValue();
            Logger.log("blpr", "ytb view count  = " + viewerCount);
            if (maxViewers < viewerCount) {
                maxViewers = viewerCount;
            }
        } catch (Exception e) {
            // On failure viewerCount is left unchanged. lastError is not cleared on success, so
            // the same message after a successful poll is still skipped.
            String errorMessage = e.getMessage();
            // report each distinct error only once in a row
            if (TextUtils.equals(errorMessage, lastError)) {
                return;
            }
            lastError = errorMessage;
            reportError(e);
        }
    }

    private BigInteger fetchViewerCount () {
        // The video ID is read from getCategory. When it is empty, 0 is returned without an API
        // call and the listener is not notified.
        String videoId = liveSession.getCategory();
        if (!TextUtils.isEmpty(videoId)) {
            if (listener != null) {
                listener.onReport("list", "videos", "curViewersListLiving");
            }
            return YouTubeApi.getConcurrentViewers(videoId);
        } else {
            Logger.log("blpr", "live video id is null.");
            return new BigInteger("0");
        }
    }

    @Override
    protected void onPoll() {
        // Example: polled counts 0, 15, 15, 20 push only 15 and then 20.
        if (notifiedCount != viewerCount) {
            notifiedCount = viewerCount;
            notifyViewerCount(notifiedCount);
        }
    }

    private void notifyViewerCount(final int count) {
        Logger.log("blpr", "notify result:" + count);
        // The count is captured when posted, and the target is checked for null only when the
        // runnable runs.
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onViewerCount(count, 1);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        notifiedCount = 0;
        viewerCount = 0;
        maxViewers = 0;
    }

    /**
     * Only YouTubeJsonResponseException yields a code and message; any other exception reports
     * "-1". A code of 403 with message "quota" gives "403_quota", and a blank message leaves just
     * the code.
     */
    private void reportError(Exception e) {
        String msg = null;
        int code = -1;
        if (e instanceof YouTubeJsonResponseException) {
            YouTubeJsonResponseException exception = (YouTubeJsonResponseException) e;
            YoutubeErrorWrapper wrapper = new YoutubeErrorWrapper(exception);
            code = wrapper.getCode();
            msg = wrapper.getMessage();
        }

        String errorMessage = String.valueOf(code);
        if (msg != null && msg.trim().length() > 0) {
            errorMessage = errorMessage + "_" + msg;
        }
        LiveReport.reportLiveError("YouTube", errorMessage, e);
    }

    @Override
    public String getPlatformName() {
        // Returns notifiedCount formatted by FormatUtils.formatNumber.
        return FormatUtils.formatNumber((float) notifiedCount);
    }

    public int getMaxViewers() {
        return maxViewers;
    }

    public int getNotifiedCount() {
        return notifiedCount;
    }
}
