/*
 * Facebook viewer-count poller built on the shared ViewerPollTask base: poll fetches a number for
 * the session's live id, and onPoll forwards it to the target only when it differs from the last
 * value sent. The interval comes from a stored preference given in seconds.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.target;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerCountListener;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class ViewerPollTask extends com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerPollTask {

    protected int lastViewCount = 0;
    protected int viewCount = 0;

    private FacebookLiveSession liveSource;

    public ViewerPollTask(FacebookLiveSession source) {
        liveSource = source;

        long checkIntervalS = FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).getLiveCheckInterval();
        Logger.log("blpr", "Facebook viewer poll interval:" + checkIntervalS + "s.");
        // The preference is in seconds and is stored multiplied by 1000, so 30 becomes 30000.
        interval = checkIntervalS * 1000;
    }

    @Override
    protected void poll() {
        viewCount = FacebookUtils.parseErrorCode(liveSource.getLiveId());

        Logger.log("blpr", "facebook mCurViewCount: " + viewCount);
    }

    @Override
    protected void onPoll() {
        // Only changes are posted: with lastViewCount 5, a poll that returns 5 sends nothing, and
        // one that returns 7 sends 7.
        if (lastViewCount != viewCount) {
            lastViewCount = viewCount;
            postViewCount(lastViewCount);
        }
    }

    private void postViewCount(final int count) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                // target is checked when the task runs, since it may change between posting and
                // running.
                if (target != null) {
                    target.onViewerCount(count, 2);
                }
            }
        });
    }

    @Override
    public void release() {
        // Resetting both counts means the first non-zero value after release is always posted
        // again.
        lastViewCount = 0;
        viewCount = 0;
    }

    public int getPreviousCount() {
        return lastViewCount;
    }

    @Override
    public String getPlatformName() {
        // Returns the last posted count as text from FormatUtils.formatCount.
        return FormatUtils.formatCount(lastViewCount);
    }
}
