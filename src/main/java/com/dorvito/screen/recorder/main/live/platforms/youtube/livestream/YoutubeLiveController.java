/*
 * Runs one YouTube live session on top of the shared platform base. fetchLiveInfo has the start
 * controller create the broadcast, builds the RTMP address from the broadcast URL and stream key,
 * and hands either that address or a failure to the base class. Once the base publishes,
 * publishStream starts the subscription and donation-rank sources, shows the floating donation
 * widgets, registers a local broadcast receiver for overlay repositioning, and sends start
 * analytics. stopPublisher ends the broadcast and sends the final subscribe call off the calling
 * thread. clearNotifications undoes the publish-time setup and opens the result screen. The
 * registered flag keeps receiver registration and removal paired.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.livestream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import appstacks.message.R;

import com.c.a.a.d_2;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdReport;
import com.dorvito.capturefree.recorder.recording.LiveRecordingCreateRequest;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeAccountState;
import com.dorvito.screen.recorder.main.advertisement.prefs.AdPrefs;
import com.dorvito.screen.recorder.main.donation.overlay.DonationRankManager;
import com.dorvito.screen.recorder.main.donation.ui.floating.DonationFloatController;
import com.dorvito.screen.recorder.main.donation.ui.floating.DonationRankController;
import com.dorvito.screen.recorder.main.donation.ui.floating.LiveGoalController;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollTask;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerPollTask;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.EncoderConfig;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LivePublisher;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.platforms.SubscriptionListSource;
import com.dorvito.screen.recorder.main.live.platforms.base.PlatformBase;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.YoutubeLiveResultActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsNone;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.BackgroundExecutor;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.EndLiveTask;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveBroadcastInfo;
import com.dorvito.screen.recorder.main.live.platforms.youtube.live.LiveStreamHelper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.livestart.LiveStartController;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.LiveToolsDialog;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.YouTubeViewerPoller;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class YoutubeLiveController extends PlatformBase {

    /**
     * Broadcast details shared with the start controller. They supply the stream URL and key, the
     * pause-ad ids, the title, the privacy value and the embed flag.
     */
    private LiveBroadcastInfo liveParams;
    /**
     * Built from the same liveParams in the constructor. It performs broadcast creation in
     * fetchLiveInfo and is cancelled both on fetch cancel and on stop.
     */
    private LiveStartController streamHelper;
    // Hides the live overlays while their location is being adjusted and restores them afterwards
    private BroadcastReceiver liveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Context appContext = context.getApplicationContext();
            String action = intent.getAction();
            // The start branch pauses the panel only if it is showing. It hides stats only when
            // the link setting is on, hides float window 126, and then hides the donation UI.
            if ("action_start_adjust_live_component_location".equals(action)) {
                final LivePanelController uiController = LiveController.getUiController();
                if (uiController.isPanelShowing()) {
                    uiController.pausePanels(DuRecorderApplication.getAppContext());
                }

                if (YouTubeLiveSettings.getInstance(appContext).isLiveNotifyLink()) {
                    uiController.hideStats(DuRecorderApplication.getAppContext());
                }

                // The completion branch shows this same window id 126 again, so the two branches
                // act as a hide/show pair.
                GlobalFloatWindowManager.hide(126);

                YoutubeLiveController.this.hideDonationUi();

            } else if ("action_complete_adjust_live_component_location".equals(action)) {
                final LivePanelController uiController = LiveController.getUiController();

                // Restarting the panel depends on the screen-notify setting, while the stats below
                // depend on the link-notify setting.
                if (YouTubeLiveSettings.getInstance(appContext).isLiveNotifyScreen()) {
                    uiController.start(DuRecorderApplication.getAppContext());
                }

                if (YouTubeLiveSettings.getInstance(appContext).isLiveNotifyLink()) {
                    uiController.showStats(DuRecorderApplication.getAppContext());

                    // The status value is 8 when YouTube is the current platform and 0 otherwise.
                    // It is passed through as is.
                    if (LiveController.isCurrentPlatform(LiveController.PlatformType.YOUTUBE)) {
                        uiController.updateStatus(8);
                    } else {
                        uiController.updateStatus(0);
                    }
                }

                GlobalFloatWindowManager.show(appContext, 126, null);

                // The subscription source is started or stopped to match the first option, so a
                // change made to that option during the adjustment takes effect here.
                if (LiveOptionsNone.getOptions(appContext).isFirstOptionSet()) {
                    SubscriptionListSource.getInstance().start();
                } else {
                    SubscriptionListSource.getInstance().stop();
                }
                // The donation UI is restored last, after the float window is back.
                YoutubeLiveController.this.showDonationUi();
            }


        }
    };
    /**
     * Guards the receiver so that registerLiveReceiver and unregisterLiveReceiver each act at most
     * once per cycle.
     */
    private boolean registered = false;
    /**
     * Listeners notified by the fetch callbacks. Set semantics drop duplicate adds.
     */
    private Set<LiveListener> listeners;

    public YoutubeLiveController(LiveBroadcastInfo liveParams) {
        this.liveParams = liveParams;
        this.streamHelper = new LiveStartController(liveParams);

        // A set backed by ConcurrentHashMap lets listeners be added or removed from other threads
        // while a callback is iterating, without a ConcurrentModificationException.
        listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    @Override
    public void fetchLiveInfo() {
        // Completion arrives through the listener. Each callback ends in either onFetchSuccess or
        // onFetchFailed, so the base class always learns the outcome of that callback.
        streamHelper.startLive(new LiveStartController.LiveStartListener() {
            @Override
            public void onLiveStarted() {
                // The address is built from the broadcast URL and stream key. An empty result is
                // reported as a YouTube create-API failure and fails the fetch.
                String rtmpUrl = d_2.a(liveParams.getUrl(), liveParams.getStreamKey());
                Logger.log("tybsm", "prepareToStreaming rtmpUrl:" + rtmpUrl);

                if (TextUtils.isEmpty(rtmpUrl)) {
                    LiveReport.reportYoutubeCreateApiFail(getLiveId());

                    onFetchFailed();
                } else {
                    onFetchSuccess(rtmpUrl);
                }
            }

            @Override
            public void onTimeout() {
                // Every failure callback below has the same shape. It calls one fixed listener
                // method on each listener and then onFetchFailed. The listeners therefore hear of
                // the failure before the base class does.
                for (LiveListener listener : listeners) {
                    listener.onLivePaused();
                }

                onFetchFailed();
            }

            @Override
            public void onNullBroadcast() {
                // A null broadcast is passed to listeners as onLiveResumed.
                for (LiveListener listener : listeners) {
                    listener.onLiveResumed();
                }

                onFetchFailed();
            }

            @Override
            public void onQuotaExceeded() {
                // An exceeded quota is passed to listeners as onLiveStopped.
                for (LiveListener listener : listeners) {
                    listener.onLiveStopped();
                }

                onFetchFailed();
            }

            @Override
            public void onNeedEnable() {
                // A need-to-enable result is passed to listeners as onLiveEnded.
                for (LiveListener listener : listeners) {
                    listener.onLiveEnded();
                }

                onFetchFailed();
            }

            @Override
            public void onServerError() {
                // A server error is passed to listeners as onLiveFailed.
                for (LiveListener listener : listeners) {
                    listener.onLiveFailed();
                }

                onFetchFailed();
            }

            @Override
            public void onInvalidTitle(String title) {
                // The rejected title is forwarded through onLiveUrl.
                for (LiveListener listener : listeners) {
                    listener.onLiveUrl(title);
                }

                onFetchFailed();
            }

            @Override
            public void onInvalidDescription(String desc) {
                // The rejected description is forwarded through onLiveTitle.
                for (LiveListener listener : listeners) {
                    listener.onLiveTitle(desc);
                }

                onFetchFailed();
            }

            @Override
            public void onInvalidEndTime(String endTime) {
                // The rejected end time is forwarded through onLiveStatus.
                for (LiveListener listener : listeners) {
                    listener.onLiveStatus(endTime);
                }

                onFetchFailed();
            }

            @Override
            public void onNeedAuth(Intent intent) {
                // The authorization intent from the start controller goes unchanged to each
                // listener.
                for (LiveListener listener : listeners) {
                    listener.onLiveIntent(intent);
                }

                onFetchFailed();
            }

            @Override
            public void onAccountEmpty() {
                for (LiveListener listener : listeners) {
                    listener.onLiveCleared();
                }

                onFetchFailed();
            }

            @Override
            public void onOtherError(String reason) {
                for (LiveListener listener : listeners) {
                    // The error reason string is forwarded verbatim through onLiveMessage.
                    listener.onLiveMessage(reason);
                }

                onFetchFailed();
            }

        });

    }

    @Override
    protected void onPauseHook() {
        // The base pause handling runs first. The pause-ad logic below only adds reporting on top
        // of it.
        super.onPauseHook();

        ViewerPollTask adTask = LiveController.getChatManager();
        // The pause-ad inputs come from broadcast fields: the category serves as the video id, the
        // start time as the ad set id and the end time as the pause ad id.
        String videoId = liveParams.getCategory();
        long adSetId = liveParams.getStartTime();
        long pauseAdId = liveParams.getEndTime();
        Logger.log("tybsm", String.format(Locale.getDefault(), "onPauseLive adSetId = %d, pauseAdId = %d, videoId = %s", adSetId, pauseAdId, videoId));

        // All four conditions must hold. For example, adSetId 0, or a stored ad path that is
        // empty, skips the request and both reports.
        boolean canDownload = adSetId > 0 && pauseAdId > 0
                && !TextUtils.isEmpty(AdPrefs.getInstance(DuRecorderApplication.getAppContext()).getAdPath())
                && !TextUtils.isEmpty(videoId);

        if (canDownload) {
            // The viewer count is read from this poller type only. A null or different chat
            // manager fails the instanceof test, and nothing is sent.
            if (adTask instanceof YouTubeViewerPoller) {
                int viewCount = ((YouTubeViewerPoller) adTask).getNotifiedCount();
                Logger.log("tybsm", "onPauseLive viewCount = " + viewCount);

                LiveRecordingCreateRequest request = new LiveRecordingCreateRequest(adSetId, videoId,
                        viewCount, pauseAdId, null);
                request.retry();

                ReceiveAdConfig config = ReceiveAdConfig.getInstance(DuRecorderApplication.getAppContext());
                ReceiveAdReport.reportLivePause(adSetId, config.getAdRegion(), config.getAdCategory());
                // The pause report is always sent once past the checks. The success report is
                // added only when the ad media is marked ready.
                if (AdPrefs.getInstance(DuRecorderApplication.getAppContext()).isMediaReady()) {
                    ReceiveAdReport.reportLiveSuccess(adSetId, config.getAdRegion(), config.getAdCategory());
                }
            }
        }
    }

    @Override
    protected void clearNotifications() {
        // Reverses what publishStream set up. It stops the two sources started there, removes the
        // receiver and clears the donation widgets, then hands over to checkPermission, which
        // opens the result screen.
        super.clearNotifications();

        LiveReport.reportLoginFail("YouTube", getLiveId());
        LiveReport.reportShareLive("YouTube", getLiveId());
        SubscriptionListSource.getInstance().stop();
        DonationRankManager.getInstance().stop();

        unregisterLiveReceiver(DuRecorderApplication.getAppContext());

        cleanupDonation();

        checkPermission(DuRecorderApplication.getAppContext());

    }

    /**
     * Gathers the end-of-live summary, releases both poll tasks and starts the result activity
     * with that summary.
     */
    protected void checkPermission(Context context) {
        LiveBroadcastInfo broadcastInfo = liveParams;
        String id = broadcastInfo.getPrivacy();
        String name = broadcastInfo.getTitle();
        ViewerPollTask adPoll = LiveController.getChatManager();
        // "0" stands in for a missing poll task. Both platform names are read before release is
        // called on the tasks.
        String adSource = (adPoll == null) ? "0" : adPoll.getPlatformName();
        ChatPollTask chatPoll = LiveController.getChatPoll();
        String chatSource = (chatPoll == null) ? "0" : chatPoll.getPlatformName();
        if (adPoll != null) {
            adPoll.release();
        }
        if (chatPoll != null) {
            chatPoll.release();
        }
        String donationAmount = null;
        // The donation total is read only when the broadcast's enabled flag is set. setLiveEnabled
        // records whether a total text existed; otherwise null goes to the activity.
        if (broadcastInfo.isEnabled()) {
            donationAmount = DonationFloatController.getTotalText();
            YoutubeLiveSettings.setLiveEnabled(donationAmount != null);
        }

        LiveToolsDialog.refresh();

        YoutubeLiveResultActivity.start(context, id, name, adSource, chatSource, donationAmount);
    }

    @Override
    protected boolean shouldRecordAudio() {
        // Audio recording follows the notify-all setting.
        return YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isLiveNotifyAll();
    }

    @Override
    protected void publishStream(d_2 rtmpUrlBuilder) {
        // The base publish runs first. onLiveStarted runs last, after the sources, widgets,
        // receiver and reports are all in place.
        super.publishStream(rtmpUrlBuilder);
        SubscriptionListSource.getInstance().start();
        DonationRankManager.getInstance().start();

        showLiveNotification();

        Context appContext = DuRecorderApplication.getAppContext();
        // The registered guard makes this harmless if publishStream runs again while the receiver
        // is already registered.
        registerLiveReceiver(appContext);

        LiveReport.reportYoutubeConnectSuccess();
        ReportEvents.reportSuccess("youtube_publishing_stream_success");

        LiveReport.reportLivePrivacy("YouTube", YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getPrivacyStatus());

        LiveBroadcastInfo broadcastInfo = liveParams;
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setLiveEmbed(broadcastInfo.isEnabled());

        // The channel subscribe call runs on a worker thread. Its outcome is reported through
        // reportApiCall and tagged YouTube.
        ThreadUtils.execute(() -> {
            LiveStreamHelper.startChannelSubscribe(YoutubeLiveController.this.liveParams, (success, occurred, message) -> YoutubeReport.reportApiCall(success, occurred, message, "YouTube"));
        });

        // When the pending flag is set, connect success is reported a second time. The flag is
        // cleared here, so later publishes skip this extra report.
        if (LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).isPendingFirstReport()) {
            LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setPendingFirstReport(false);
            LiveReport.reportYoutubeConnectSuccess();
        }

        LiveReport.reportLiveStartTrue("YouTube");
        LiveReport.reportLiveStartResult(LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).isSetupComplete(), false);

        onLiveStarted();
    }

    @Override
    public void onError(final LivePublisher publisher, boolean hard, String param, Exception exception) {
        super.onError(publisher, hard, param, exception);

        // Only non-hard errors add the media failure reports. Hard errors get just the base
        // handling.
        if (!hard) {
            LiveReport.reportYoutubeConnectFail("MEDIA");
            LiveReport.reportYoutubeStartFailed("media");
        }
    }

    @Override
    protected void onStreamRetry() {
        // Each stream retry shows a long toast.
        ToastUtils.showLong(R.string.Widget_AppCompat_TextView_SpinnerItem);

    }

    private void showLiveNotification() {
        final Context appContext = DuRecorderApplication.getAppContext();
        // Nothing is shown until the current permission guide reports ready. Once it does, the
        // goal widget, the donation float and the rank widget appear in that order.
        if (!PermissionGuideProvider.getCurrentGuide().isReady(appContext)) {
            return;
        }

        notifyReconnecting();

        updateDuration();

        DonationRankController.show();
    }

    private void updateDuration() {
        final Context appContext = DuRecorderApplication.getAppContext();
        // The donation float starts only when the permission guide is ready. showDonationUi also
        // relies on this check when it restores the float.
        if (!PermissionGuideProvider.getCurrentGuide().isReady(appContext)) {
            return;
        }

        DonationFloatController.start();
    }

    /**
     * Stops the donation float controller. Both the cleanup path and the hide path use it.
     */
    private void notifyStreamConnected() {
        DonationFloatController.stop();
    }

    private void notifyReconnecting() {
        LiveGoalController.getInstance().show();
    }

    private void notifyBytesSent() {
        LiveGoalController.getInstance().hide();
    }

    /**
     * Full teardown of the widgets: it hides the rank widget, hides the goal widget and stops the
     * donation float.
     */
    private void cleanupDonation() {
        DonationRankController.hide();
        notifyBytesSent();
        notifyStreamConnected();
    }

    /**
     * Unlike cleanupDonation, this toggles visibility and the enabled state rather than hiding the
     * widgets, so showDonationUi can bring them back.
     */
    private void hideDonationUi() {
        DonationRankController.setVisible(false);
        LiveGoalController.getInstance().setEnabled(false);
        notifyStreamConnected();
    }

    private void showDonationUi() {
        DonationRankController.setVisible(true);
        LiveGoalController.getInstance().setEnabled(true);

        updateDuration();
    }

    private void registerLiveReceiver(Context appContext) {
        if (!registered) {
            registered = true;
            // The receiver listens for both the start and the completion of overlay adjustment.
            // LocalBroadcastManager delivers only broadcasts sent within this app process.
            IntentFilter intentFilter = new IntentFilter("action_start_adjust_live_component_location");
            intentFilter.addAction("action_complete_adjust_live_component_location");

            LocalBroadcastManager.getInstance(appContext).registerReceiver(liveReceiver, intentFilter);
        }
    }

    private void unregisterLiveReceiver(Context appContext) {
        // Only a receiver that registerLiveReceiver actually registered is removed. The flag is
        // reset first, so a second call does nothing.
        if (registered) {
            registered = false;
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(liveReceiver);
        }
    }

    @Override
    protected EncoderConfig createStreamConfig() {
        Context appContext = DuRecorderApplication.getAppContext();
        String config = YouTubeLiveSettings.getInstance(appContext).getLiveResolution();
        Logger.log("tybsm", "Get config :" + config);
        // A missing resolution setting falls back to the 360p preset. Otherwise the setting string
        // is used as the key into PRESETS.
        return config == null ? EncoderConfig.preset360p() : EncoderConfig.PRESETS.get(config);
    }

    @Override
    protected void onFetchCancelled() {
        // Cancels the pending broadcast creation so no further start callback work continues.
        streamHelper.cancel();
    }

    @Override
    protected void stopPublisher() {
        // The base stop runs first. Then the start controller is cancelled, the broadcast is
        // ended, and the final subscribe call is sent asynchronously.
        super.stopPublisher();

        streamHelper.cancel();
        // The broadcast title is what stopBroadcast receives as its id.
        stopBroadcast(liveParams.getTitle());

        ThreadUtils.execute(() -> {
            int viewerCount = 0;
            // A null chat manager leaves viewerCount at 0 for the final subscribe call.
            YouTubeViewerPoller poller = (YouTubeViewerPoller) LiveController.getChatManager();
            if (poller != null) {
                viewerCount = poller.getNotifiedCount();
            }
            LiveStreamHelper.endChannelSubscribe(YoutubeLiveController.this.liveParams, viewerCount, (success, occurred, message) -> YoutubeReport.reportApiCall(success, occurred, message, "YouTube"));
        });
    }

    private void stopBroadcast(String id) {
        // An empty id skips everything. An expired account also skips both the reports and the end
        // call.
        if (TextUtils.isEmpty(id)) {
            return;
        }

        if (!YouTubeAccountState.getInstance().isExpired()) {
            YoutubeReport.reportListCall("liveBroadcasts", "stopLive1", "YouTube");
            YoutubeReport.reportTransition("liveBroadcasts", "stopLive2", "YouTube");
            // A separate thread waits up to 20 seconds for the end task, so the caller is never
            // blocked. Any exception, including a timeout, is ignored.
            new Thread() {
                @Override
                public void run() {
                    Future<?> future = BackgroundExecutor.submit(new EndLiveTask(id));
                    try {
                        future.get(20, TimeUnit.SECONDS);
                    } catch (Exception e) {
                    }
                }
            }.start();
        }
    }

    public void addLiveListener(LiveListener listener) {
        // Adding a listener that is already present has no effect.
        listeners.add(listener);
    }

    public void removeLiveListener(LiveListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected String getLiveId() {
        // This fixed value is the live id used in the YouTube reports.
        return "YouTube";
    }

    /**
     * Receives the fetch outcome for each failure kind. fetchLiveInfo maps each start failure to
     * exactly one of these methods. onLiveReady is not called anywhere in this class.
     */
    public interface LiveListener {

        void onLiveReady();

        void onLiveIntent(Intent intent);

        void onLiveUrl(String url);

        void onLivePaused();

        void onLiveTitle(String title);

        void onLiveResumed();

        void onLiveStatus(String status);

        void onLiveStopped();

        void onLiveMessage(String message);

        void onLiveEnded();

        void onLiveFailed();

        void onLiveCleared();
    }


}
