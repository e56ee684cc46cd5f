/*
 * Keeps the user's reward statistics in one MediatorLiveData and refreshes them from the network.
 * The singleton's constructor subscribes to the YouTube login LiveData: a non-null login starts a
 * request, and a null one clears the stats. requestRevenue allows one request at a time and runs a
 * RecordingCountRequest. A reply with stats publishes them, while a failure or an empty body
 * publishes null only once until the next success. Every failure is logged to analytics.
 */
package com.dorvito.capturefree.recorder.module.receivead.money;

import android.arch.lifecycle.MediatorLiveData;
import android.os.Bundle;

import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.recording.RecordingCountRequest;
import com.dorvito.capturefree.recorder.api.model.reward.RewardStatsResponse;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.AccountLoginManager;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class RevenueManager {
    /**
     * Created eagerly when the class loads, so the login source is registered on first use of
     * RevenueManager.
     */
    private static RevenueManager INSTANCE = new RevenueManager();
    /**
     * Set after the first failure so that later failures in a row do not publish null again; any
     * success with stats resets it.
     */
    private boolean hasReportedFailure = false;
    /**
     * Blocks overlapping requests; both callbacks clear it.
     */
    private boolean requesting = false;
    private final MediatorLiveData<RewardStatsResponse.RewardStats> revenueLiveData = new MediatorLiveData<>();

    public static RevenueManager getInstance() {
        return INSTANCE;
    }

    private RevenueManager() {
        // MediatorLiveData forwards source changes only while it has an active observer, so this
        // login-driven refresh runs only while something observes getRevenueLiveData.
        revenueLiveData.addSource(AccountLoginManager.getInstance(DuRecorderApplication.getAppContext()).getYoutubeLogin(),
                youtubeLoginProvider -> {
                    if (youtubeLoginProvider != null) {
                        refresh();
                    } else {
                        revenueLiveData.setValue(null);
                    }
                });
    }

    public void refresh() {
        requestRevenue();
    }

    public MediatorLiveData<RewardStatsResponse.RewardStats> getRevenueLiveData() {
        return revenueLiveData;
    }

    public boolean isRequesting() {
        return requesting;
    }

    private void requestRevenue() {
        if (requesting) {
            return;
        }
        // The request goes ahead only when isLoggedOut() returns true; otherwise it returns
        // without touching the flag or the value.
        if (!YouTubeLoginManager.getInstance(DuRecorderApplication.getAppContext()).isLoggedOut()) {
            return;
        }

        requesting = true;
        new RecordingCountRequest(new BaseRequest.Callback<RewardStatsResponse>() {
            @Override
            public void onSuccess(RewardStatsResponse response) {
                requesting = false;
                // Example: a first reply without stats publishes null and sets the flag; a second
                // such reply publishes nothing new but is still reported.
                if (response.hasStats()) {
                    RewardStatsResponse.RewardStats stats = response.stats;
                    revenueLiveData.setValue(stats);
                    hasReportedFailure = false;
                } else {
                    if (!hasReportedFailure) {
                        revenueLiveData.setValue(null);
                        hasReportedFailure = true;
                    }
                    reportFailure("body is null");
                }
            }

            @Override
            public void onFailure(String message) {
                requesting = false;
                if (!hasReportedFailure) {
                    revenueLiveData.setValue(null);
                    hasReportedFailure = true;
                }
                reportFailure(message);
            }
        }).retry();
    }

    /**
     * Sends the same bundle to both Analytics and EventLogger under the event name "fail".
     */
    private void reportFailure(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "request_revenue_failed");
        bundle.putString("cause", cause);
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail",bundle);
    }
}
