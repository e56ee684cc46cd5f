/*
 * Starts a YouTube live through a lazily created LiveStarter and turns each of its callbacks into
 * a LiveStartListener call, reporting each failure with its own label first. On success,
 * onLiveStarted is deferred until a pause ad record lookup finishes. A settled LIVE_PAUSE record
 * is copied into the shared LiveBroadcastInfo before the listener hears of the start. The same
 * LiveStarter is reused across startLive calls, and cancel reaches it only once it exists. A
 * lambda forwards every API call report to YoutubeReport, tagged with YouTube.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.livestart;

import android.Manifest;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdReport;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.download.TimeShowRepository;
import com.dorvito.capturefree.recorder.api.model.reward.RewardResponse;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.advertisement.prefs.AdPrefs;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeErrorWrapper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveBroadcastInfo;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveStarter;
import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

public class LiveStartController {
    /**
     * Created on the first startLive and then kept; if it is already set, it is used as is.
     */
    protected LiveStarter liveApi;
    private LiveBroadcastInfo liveConfig;

    public interface LiveStartListener {
        void onLiveStarted();

        void onNullBroadcast();

        void onTimeout();

        void onQuotaExceeded();

        void onNeedEnable();

        void onServerError();

        void onInvalidTitle(String details);

        void onInvalidDescription(String details);

        void onInvalidEndTime(String details);

        void onNeedAuth(Intent authIntent);

        void onAccountEmpty();

        void onOtherError(String details);
    }


    public LiveStartController(LiveBroadcastInfo config) {
        this.liveConfig = config;
    }

    public void startLive(final LiveStartListener listener) {
        if (liveApi == null) {
            liveApi = new LiveStarter(liveConfig);
        }
        liveApi.start(new LiveStarter.LiveStartCallback() {

            @Override
            public void onSuccess() {
                Logger.d("tybsm", "onLiveStartSuccess");
                LiveReport.reportYoutubeCreateApiSuccess();
                // The listener's onLiveStarted runs only after checkPausedBroadcast has received
                // the ad records.
                checkPausedBroadcast(LiveStartAction.create(listener));
            }

            @Override
            public void onTimeout() {
                Logger.d("tybsm", "Live start live TimeOut");
                LiveReport.reportYoutubeStartFailed("timeout");
                listener.onTimeout();
            }

            // A custom error from the starter reaches the listener as a null broadcast.
            @Override
            public void onCustomError() {
                LiveReport.reportYoutubeStartFailed("Null");
                listener.onNullBroadcast();
            }

            @Override
            public void onQuotaExceeded() {
                LiveReport.reportYoutubeStartFailed("QuotaExceeded");
                listener.onQuotaExceeded();
            }

            @Override
            public void onLiveNotEnabled() {
                LiveReport.reportYoutubeStartFailed("NeedEnable");
                listener.onNeedEnable();
            }

            @Override
            public void onServerError() {
                LiveReport.reportYoutubeStartFailed("ServerError");
                listener.onServerError();
            }

            @Override
            public void onInvalidTitle(String detail) {
                LiveReport.reportYoutubeStartFailed("InvalidTitle");
                listener.onInvalidTitle(detail);
            }

            @Override
            public void onInvalidDescription(String detail) {
                LiveReport.reportYoutubeStartFailed("InvalidDesc");
                listener.onInvalidDescription(detail);
            }

            @Override
            public void onEndTimeInvalid(String detail) {
                LiveReport.reportYoutubeStartFailed("InvalidEndTime");
                listener.onInvalidEndTime(detail);
            }

            @Override
            public void onRedirect(Intent intent) {
                LiveReport.reportYoutubeStartFailed("NeedAuth");
                listener.onNeedAuth(intent);
            }

            @Override
            public void onRetryable() {
                // Reported as an empty account, with the GET_ACCOUNTS permission check result,
                // device model, SDK level and ROM version joined by underscores.
                LiveReport.reportYoutubeStartFailed("account_empty:" +
                        ContextCompat.checkSelfPermission(DuRecorderApplication.getAppContext(),
                                Manifest.permission.GET_ACCOUNTS) + "_" +
                        Build.MODEL + "_" + Build.VERSION.SDK_INT + "_" +
                        DeviceRomUtils.getRomVersion());
                listener.onAccountEmpty();
            }

            @Override
            public void onOtherError(Exception e, String detail) {
                LiveReport.reportYoutubeStartFailed("OtherException_" + detail);
                // Adds code, reason and message as a separate report when the error came from a
                // YouTube JSON response.
                reportException(e);
                listener.onOtherError(detail);
            }
        }, (category, action, label) -> YoutubeReport.reportApiCall(category, action, label, "YouTube"));
    }


    /**
     * Does nothing if startLive has never run.
     */
    public void cancel() {
        if (liveApi != null) {
            liveApi.cancel();
        }
    }

    /**
     * Resets start and end time to -1, so no pause record is set, then loads the merged ad
     * records. LiveData.observeForever must be called on the main thread, so the success callback
     * is expected there. The observer removes itself on the first value, so action runs once, and
     * only after a value is delivered.
     */
    private void checkPausedBroadcast(Runnable action) {
        liveConfig.setStartTime(-1);
        liveConfig.setEndTime(-1);
        ReceiveAdConfig config = ReceiveAdConfig.getInstance(DuRecorderApplication.getAppContext());
        final long adCheckInterval = config.getAdCheckInterval();
        final String adCategory = config.getAdCategory();
        final String adRegion = config.getAdRegion();
        final LiveData<List<RewardResponse.RewardDetail>> liveData =
                TimeShowRepository.getInstance().loadMergedAdRecords(adCheckInterval, adCategory);
        liveData.observeForever(new Observer<List<RewardResponse.RewardDetail>>() {
            @Override
            public void onChanged(List<RewardResponse.RewardDetail> records) {
                liveData.removeObserver(this);
                if (records != null && !records.isEmpty()) {
                    for (RewardResponse.RewardDetail record : records) {
                        // The first record meeting all three conditions wins, and later matches
                        // are ignored. With no match, or an empty or null list, action still runs
                        // without recording a pause.
                        if (record.id == adCheckInterval &&
                                "LIVE_PAUSE".equals(record.source) &&
                                record.settled) {
                            recordPause(adCheckInterval, adRegion, adCategory, record.createTime);
                            action.run();
                            return;
                        }
                    }
                    action.run();
                } else {
                    action.run();
                }
            }
        });
    }

    /**
     * Stores the ad check interval as start time and the record's createTime as end time, sets the
     * ad path to the broadcast url, and reports the live start.
     */
    private void recordPause(long adCheckInterval, String adRegion, String adCategory, long createTime) {
        liveConfig.setStartTime(adCheckInterval);
        liveConfig.setEndTime(createTime);
        AdPrefs.getInstance(DuRecorderApplication.getAppContext()).setAdPath(liveConfig.getBroadcastUrl());
        Logger.d("tybsm", "live pause ad file = " + liveConfig.getBroadcastUrl());
        ReceiveAdReport.reportLiveStart(adCheckInterval, adRegion, adCategory);

    }

    private void reportException(Exception e) {
        if (e instanceof YouTubeJsonResponseException) {
            YouTubeJsonResponseException ye = (YouTubeJsonResponseException) e;
            YoutubeErrorWrapper wrapper = new YoutubeErrorWrapper(ye);
            int code = wrapper.getCode();
            String reason = wrapper.getReason();
            String message = wrapper.getMessage();
            LiveReport.reportYoutubeStartException(code, reason, message);
        }
    }
}
