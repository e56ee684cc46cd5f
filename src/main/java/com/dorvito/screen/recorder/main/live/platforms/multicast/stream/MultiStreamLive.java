/*
 * Runs one live stream whose relay to YouTube, Facebook and Twitch is set up and tracked through
 * server requests, for the platforms enabled in a MulticastState. fetchLiveInfo asks a
 * MulticastFetcher to prepare each platform, relays per-platform events to registered listener
 * sets, and hands the resulting push URL to the LiveStreamer base. publishStream then starts the
 * session and, 3 seconds later, a request whose reply tells which platforms really receive the
 * stream. While live, forward statuses arrive from chat-service messages and from a 5-minute
 * polling thread; they update per-platform ended flags and stop the stream once every selected
 * platform has ended. A 6-hour timer, a 10-minute screen-off timer and YouTube donation overlays
 * also run during a session, and stopPublisher and clearNotifications tear all of this down.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.stream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.c.a.a.d_2;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.model.forward.EmptyForwardResponse;
import com.dorvito.capturefree.recorder.api.model.forward.ForwardStatusResponse;
import com.dorvito.capturefree.recorder.api.model.forward.ForwardUrlsResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.request.multicast.MulticastCreateRequest;
import com.dorvito.capturefree.recorder.request.multicast.MulticastListRequest;
import com.dorvito.capturefree.recorder.request.multicast.MulticastStopRequest;
import com.dorvito.capturefree.recorder.request.multicast.MulticastUpdateRequest;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeAccountState;
import com.dorvito.screen.recorder.main.donation.ui.floating.DonationFloatController;
import com.dorvito.screen.recorder.main.donation.ui.floating.DonationRankController;
import com.dorvito.screen.recorder.main.donation.ui.floating.LiveGoalController;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollTask;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerPollTask;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.EncoderConfig;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LivePublisher;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.fetcher.FacebookLiveFetcher;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.stream.FacebookLiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.multicast.controller.MulticastStatusController;
import com.dorvito.screen.recorder.main.live.platforms.multicast.fetcher.MulticastFetcher;
import com.dorvito.screen.recorder.main.live.platforms.multicast.report.MulticastReport;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.multicast.ui.MulticastLiveToolsDialog;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveParams;
import com.dorvito.screen.recorder.main.live.platforms.twitch.starter.LiveStarter;
import com.dorvito.screen.recorder.main.live.platforms.twitch.stream.TwitchStreamer;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.BackgroundExecutor;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.EndLiveTask;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveBroadcastInfo;
import com.dorvito.screen.recorder.main.live.platforms.youtube.live.LiveStreamHelper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.livestart.LiveStartController;
import com.dorvito.screen.recorder.main.live.platforms.youtube.livestream.YoutubeLiveController;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.scene.subscribe.SubscribeGuide;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiStreamLive extends LiveStreamer {

    /**
     * Message code that the DurationMonitor handler posts and removes; its handleMessage ignores
     * any other what value.
     */
    private static final int WHAT_STOP = 1;
    /**
     * Longest allowed session in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000, i.e. 6 hours. It
     * is public, static and mutable, and DurationMonitor reads it each time startMonitor runs, so
     * a change applies at the next FETCHING state.
     */
    public static int maxLiveDuration = 6 * 60 * 60 * 1000;
    /**
     * Gap between forward-status polls: 5 × 60 × 1000 = 300,000 ms. The first poll also waits this
     * long after the session starts.
     */
    private final static long CHECK_INTERVAL = 5 * 60 * 1000;

    // 平台标记：1 = YouTube，2 = Facebook，4 = Twitch
    MulticastState selection;
    /**
     * Platform entries delivered by the fetcher in onStreamsReady, replaced wholesale there.
     * startMultiStream removes those whose value appears in the server's URL list, so after a
     * start it holds only the platforms that did not receive the stream.
     */
    ArrayList<MulticastListRequest.ParamItem> platforms = new ArrayList<>();
    /**
     * Wall-clock time set when startMultiStream reports success; it stays 0 otherwise, which is
     * how stopPublisher knows to skip the duration report.
     */
    private long liveStartTime;
    /**
     * Per-platform ended flags, reset to false by startSession and set in handleStatusMessages
     * whenever a status of 0 arrives for that platform; a nonzero status clears the flag again.
     */
    private boolean youtubeEnded;
    private boolean facebookEnded;
    private boolean twitchEnded;
    /**
     * Set by onFetchCancelled and read by every per-platform callback in fetchLiveInfo, which then
     * drops its event. volatile so the write is seen by whichever thread later runs those
     * callbacks.
     */
    private volatile boolean fetchCancelled = false;

    /**
     * The listener sets are HashSets: adding the same listener twice keeps one entry, and
     * listeners are called in no fixed order.
     */
    private Set<YoutubeLiveController.LiveListener> youtubeListeners;
    private Set<FacebookLiveStreamer.StreamListener> facebookListeners;
    private Set<TwitchStreamer.StreamListener> twitchListeners;
    /**
     * Told onPrepare, onError and onStop only by the fetch callback built in fetchLiveInfo.
     */
    Set<LiveStateListener> stateListeners;
    /**
     * Background thread and handler for periodic status checks; startStatusThread creates both,
     * stopStatusThread nulls both, and StatusCheckHandler stops rescheduling once checkHandler is
     * null.
     */
    private HandlerThread checkThread;
    private Handler checkHandler;

    /**
     * Built once in the constructor from the same MulticastState; fetchLiveInfo starts it and
     * stopPublisher cancels it.
     */
    private MulticastFetcher infoFetcher;

    /**
     * Posted by publishStream with a 3-second delay and cancelled in clearNotifications, so a
     * session that ends within those 3 seconds never sends the start request.
     */
    private Runnable startTask = new Runnable() {
        @Override
        public void run() {
            startMultiStream(new StreamCallback() {
                @Override
                public void onStart() {
                    // Recorded before the null check, so stopPublisher can report a duration even
                    // when selection is null.
                    liveStartTime = System.currentTimeMillis();

                    if (selection == null) {
                        return;
                    }
                    //  上报youTube订阅状态
                    if (selection.isEnabled(1)) {
                        // The subscribe call is posted through ThreadUtils rather than run inline
                        // in the request callback; each API call it makes is reported under the
                        // multicast tag.
                        Logger.info("multism", "submitLiveStartInfo");
                        ThreadUtils.post(() -> LiveStreamHelper.startChannelSubscribe(selection.youtubeLive,
                                (action, code, time) -> YoutubeReport.reportApiCall(action, code, time, "multicast")));

                    }

                    // The three flags are read once and passed to both reporting calls, so both
                    // record the same combination.
                    boolean youtube = selection.isEnabled(1);
                    boolean face = selection.isEnabled(2);
                    boolean twitch = selection.isEnabled(4);

                    MulticastReport.reportStartLiveSuccess(youtube, face, twitch);
                    ReportEvents.multicastStartLiveSuccess(youtube, face, twitch);
                }

                // Names of platforms that missed the stream are ignored here; startMultiStream
                // still calls onStart afterwards when at least one platform was pushed.
                @Override
                public void onUrls(List<String> urls) {
                }

                @Override
                public void onFailure() {
                    // Reached when the start request fails, returns no URL list, or none of the
                    // fetched platforms appears in that list.
                    ToastUtils.showLong(R.string.durec_live_ended_by_failed);
                    Logger.debug("multism", "start multiplatform stream failure.");
                    stopLive();
                    MulticastReport.reportStopLiveFail("start_multi_stream_failed");
                    ReportEvents.multicastStopLiveFail("start_multi_stream_failed");
                }
            });
        }
    };
    /**
     * Handles two local broadcasts that bracket on-screen layout editing and two system
     * screen-power broadcasts; registerReceivers registers this same instance for both sources.
     */
    private BroadcastReceiver liveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Context app = context.getApplicationContext();
            String action = intent.getAction();
            // Entering layout edit pauses the live panels if shown, hides stats when
            // isNotifyLiveStart is set, hides floating window 126 and pauses the donation
            // overlays.
            if ("action_start_adjust_live_component_location".equals(action)) {
                LivePanelController controller = LiveController.getUiController();
                if (controller.isPanelShowing()) {
                    controller.pausePanels(DuRecorderApplication.getAppContext());
                }
                if (MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isNotifyLiveStart()) {
                    controller.hideStats(DuRecorderApplication.getAppContext());
                }
                GlobalFloatWindowManager.hide(126);
                pauseDonationUi();
            } else if ("action_complete_adjust_live_component_location".equals(action)) {
                LivePanelController controller = LiveController.getUiController();
                if (MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isLiveNotifyScreen()) {
                    controller.start(DuRecorderApplication.getAppContext());
                }
                if (MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isNotifyLiveStart()) {
                    controller.showStats(DuRecorderApplication.getAppContext());
                }
                GlobalFloatWindowManager.show(app, 126, null);
                resumeDonationUi();
            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                // Screen off schedules screenOffTask for 10 × 60 × 1000 = 600,000 ms; screen on
                // cancels it, so only a continuous 10-minute screen-off ends the live.
                ThreadUtils.postDelayed(screenOffTask, 10 * 60 * 1000);
            } else if ("android.intent.action.SCREEN_ON".equals(action)) {
                ThreadUtils.cancel(screenOffTask);
            }
        }
    };
    /**
     * Guards registerReceivers and unregisterReceivers, so a second register or unregister call in
     * a row does nothing.
     */
    private boolean receiverRegistered = false;
    /**
     * After stopping, a USER_PRESENT receiver is registered so the reason is shown as a toast when
     * the user next unlocks.
     */
    private Runnable screenOffTask = new Runnable() {
        @Override
        public void run() {
            Logger.info("multism", "灭屏超过" + 10 + "分钟" + "， 停止直播");
            stopLive();
            MulticastReport.reportStopLiveFail("screen_off_delay");
            ReportEvents.multicastStopLiveFail("screen_off_delay");
            registerUserPresentReceiver();
        }
    };

    /**
     * Listens on the chat service for forward-status pushes. Only messages with domain multicast
     * and subType 2 are used; their body is JSON such as {'url': '…youtube…', 'status': 0}, which
     * becomes one ForwardStatus handled on a worker thread.
     */
    private ChatServiceManager.MessageListener statusListener = message -> {
        if (message == null) {
            return;
        }
        String domain = message.getDomain();
        String subType = message.getSubType();
        String msg = message.getMessage();
        Logger.info("multism", "domain = " + domain);
        Logger.info("multism", "subType = " + subType);
        Logger.info("multism", "msg = " + msg);
        if ("multicast".equals(domain) && "2".equals(subType) && !TextUtils.isEmpty(msg)) {
            // -1 remains only when the body does not parse; a body that parses keeps whatever
            // optInt returns.
            int status = -1;
            String url = null;
            try {
                JSONObject json = new JSONObject(msg);
                url = json.optString("url");
                status = json.optInt("status");
            } catch (JSONException e) {
                // status stays -1
            }
            // optString gives an empty string for a missing key, so a body without url is dropped
            // here, as is any message arriving while selection is null.
            if (TextUtils.isEmpty(url) || status == -1 || selection == null) {
                return;
            }
            ForwardStatusResponse.ForwardStatus forwardStatus = new ForwardStatusResponse.ForwardStatus(url, status);
            // Handled off the listener's thread; handleStatusMessages may call stopLive or send a
            // local broadcast.
            ThreadUtils.postToWorker(() -> handleStatusMessages(Collections.singletonList(forwardStatus)));
        }
    };

    /**
     * Enforces maxLiveDuration; setState starts and stops it.
     */
    private DurationMonitor durationMonitor = new DurationMonitor();

    /**
     * The state is kept by reference and the fetcher is built from the same object, so both see
     * the same platform selection.
     */
    public MultiStreamLive(MulticastState multicastState) {
        this.selection = multicastState;
        youtubeListeners = new HashSet<>();
        facebookListeners = new HashSet<>();
        twitchListeners = new HashSet<>();
        stateListeners = new HashSet<>();
        infoFetcher = new MulticastFetcher(multicastState);
    }

    @Override
    protected void setState(State state) {
        // Read before super.setState overwrites the field, so a repeated state is detected and
        // does not restart the 6-hour timer. Entering FETCHING starts the timer, so the limit
        // counts from the fetch, not from the first published frame.
        State previous = this.state;
        super.setState(state);
        if (previous == state) {
            return;
        }
        if (state == State.FETCHING) {
            durationMonitor.startMonitor();
        } else if (state == State.STOPPED) {
            durationMonitor.stopMonitor();
        }
    }

    /**
     * Registers a listener for YouTube start events relayed from fetchLiveInfo; a duplicate
     * collapses into the existing HashSet entry.
     */
    public void addYoutubeListener(YoutubeLiveController.LiveListener listener) {
        youtubeListeners.add(listener);
    }

    public void removeYoutubeListener(YoutubeLiveController.LiveListener listener) {
        youtubeListeners.remove(listener);
    }

    public void addFacebookListener(FacebookLiveStreamer.StreamListener listener) {
        facebookListeners.add(listener);
    }

    public void removeFacebookListener(FacebookLiveStreamer.StreamListener listener) {
        facebookListeners.remove(listener);
    }

    public void addTwitchListener(TwitchStreamer.StreamListener listener) {
        twitchListeners.add(listener);
    }

    public void removeTwitchListener(TwitchStreamer.StreamListener listener) {
        twitchListeners.remove(listener);
    }

    /**
     * LiveStateListener callbacks fire only from the fetch callback, not during the live itself.
     */
    public void addCallback(LiveStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeCallback(LiveStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Builds a FetchCallback, an inner class of MulticastFetcher and hence created with the
     * qualified new, plus three per-platform callbacks, then starts the fetch. Overall success or
     * failure goes through onFetchSuccess or onFetchFailed of the base class; per-platform events
     * only reach the listener sets.
     */
    @Override
    protected void fetchLiveInfo() {
        Logger.info("multism", "startFetchLiveInfo");
        MulticastFetcher.FetchCallback callback = Objects.requireNonNull(infoFetcher).new FetchCallback() {
            @Override
            public void onStreamsReady(ArrayList<MulticastListRequest.ParamItem> result) {
                // Listeners get onPrepare before the URL is checked, so they get it even when the
                // empty-URL branch stops the live.
                for (LiveStateListener listener : stateListeners) {
                    listener.onPrepare();
                }
                // Clear then addAll replaces the list in place, dropping entries from any earlier
                // fetch.
                platforms.clear();
                platforms.addAll(result);
                //  推流地址
                StreamInfo info = selection;
                // The push URL is what d_2.a returns for the selection's name and URL, the
                // selection serving as a StreamInfo; an empty result is reported and stops the
                // live instead of publishing.
                String rtmpUrl = d_2.a(info.getName(), info.getUrl());
                Logger.info("multism", "prepareToStreaming rtmpUrl empty:" + TextUtils.isEmpty(rtmpUrl));
                if (TextUtils.isEmpty(rtmpUrl)) {
                    LiveReport.reportLiveStateBeforePublishing(getLiveId());
                    stopLive();
                } else {
                    onFetchSuccess(rtmpUrl);
                }
            }

            @Override
            public void onComplete() {
                // Marks the fetch as failed before notifying onStop, whereas onFailure notifies
                // onError before onFetchFailed.
                onFetchFailed();
                for (LiveStateListener listener : stateListeners) {
                    listener.onStop();
                }
            }

            @Override
            public void onFailure(String message) {
                for (LiveStateListener listener : stateListeners) {
                    listener.onError(message);
                }
                onFetchFailed();
            }
        };

        // Each YouTube start event goes to one fixed LiveListener method, for example onTimeout to
        // onLivePaused, onInvalidTitle to onLiveUrl with the title, and onNeedAuth to onLiveIntent
        // with the Intent; every handler first drops the event if the fetch was cancelled.
        callback.youtubeCallback = new LiveStartController.LiveStartListener() {
            @Override
            public void onLiveStarted() {
                if (fetchCancelled) {
                    return;
                }
                for (YoutubeLiveController.LiveListener listener : youtubeListeners) {
                    listener.onLiveReady();
                }
            }

            @Override
            public void onTimeout() {
                if (fetchCancelled) {
                    return;
                }
                for (YoutubeLiveController.LiveListener listener : youtubeListeners) {
                    listener.onLivePaused();
                }
            }

            @Override
            public void onNullBroadcast() {
                if (fetchCancelled) {
                    return;
                }
                for (YoutubeLiveController.LiveListener listener : youtubeListeners) {
                    listener.onLiveResumed();
                }
            }

            @Override
            public void onQuotaExceeded() {
                if (fetchCancelled) {
                    return;
                }
                for (YoutubeLiveController.LiveListener listener : youtubeListeners) {
                    listener.onLiveStopped();
                }
            }

            @Override
            public void onNeedEnable() {
                if (fetchCancelled) {
                    return;
                }
                for (YoutubeLiveController.LiveListener listener : youtubeListeners) {
                    listener.onLiveEnded();
                }
            }

            @Override
            public void onServerError() {
                if (fetchCancelled) {
                    return;
                }
                for (YoutubeLiveController.LiveListener listener : youtubeListeners) {
                    listener.onLiveFailed();
                }
            }

            @Override
            public void onAccountEmpty() {
                if (fetchCancelled) {
                    return;
                }
                for (YoutubeLiveController.LiveListener listener : youtubeListeners) {
                    listener.onLiveCleared();
                }
            }

            @Override
            public void onInvalidTitle(String title) {
                if (fetchCancelled) {
                    return;
                }
                for (YoutubeLiveController.LiveListener listener : youtubeListeners) {
                    listener.onLiveUrl(title);
                }
            }

            @Override
            public void onInvalidDescription(String description) {
                if (fetchCancelled) {
                    return;
                }
                for (YoutubeLiveController.LiveListener listener : youtubeListeners) {
                    listener.onLiveTitle(description);
                }
            }

            @Override
            public void onInvalidEndTime(String endTime) {
                if (fetchCancelled) {
                    return;
                }
                for (YoutubeLiveController.LiveListener listener : youtubeListeners) {
                    listener.onLiveStatus(endTime);
                }
            }

            @Override
            public void onOtherError(String error) {
                if (fetchCancelled) {
                    return;
                }
                for (YoutubeLiveController.LiveListener listener : youtubeListeners) {
                    listener.onLiveMessage(error);
                }
            }

            @Override
            public void onNeedAuth(Intent intent) {
                if (fetchCancelled) {
                    return;
                }
                for (YoutubeLiveController.LiveListener listener : youtubeListeners) {
                    listener.onLiveIntent(intent);
                }
            }
        };

        // Facebook events are relayed the same way: onSuccess calls onPaused, onNeedLogin
        // onPrepared, onTimeout onStarted, onLackLivePermission onStopped, and onError onError
        // with the exception.
        callback.facebookCallback = new FacebookLiveFetcher.FetcherCallback() {
            @Override
            public void onSuccess() {
                if (fetchCancelled) {
                    return;
                }
                for (FacebookLiveStreamer.StreamListener listener : facebookListeners) {
                    listener.onPaused();
                }
            }

            @Override
            public void onNeedLogin() {
                if (fetchCancelled) {
                    return;
                }
                for (FacebookLiveStreamer.StreamListener listener : facebookListeners) {
                    listener.onPrepared();
                }
            }

            @Override
            public void onTimeout() {
                if (fetchCancelled) {
                    return;
                }
                for (FacebookLiveStreamer.StreamListener listener : facebookListeners) {
                    listener.onStarted();
                }
            }

            @Override
            public void onLackLivePermission() {
                if (fetchCancelled) {
                    return;
                }
                for (FacebookLiveStreamer.StreamListener listener : facebookListeners) {
                    listener.onStopped();
                }
            }

            @Override
            public void onError(Exception exception) {
                if (fetchCancelled) {
                    return;
                }
                for (FacebookLiveStreamer.StreamListener listener : facebookListeners) {
                    listener.onError(exception);
                }
            }
        };

        // Twitch events: onSuccess calls onReady, onNeedLogin onCancelled, onTimeout onTimeout and
        // onFailure onFailed, each skipped after cancellation.
        callback.twitchCallback = new LiveStarter.StartCallback() {
            @Override
            public void onSuccess() {
                if (fetchCancelled) {
                    return;
                }
                for (TwitchStreamer.StreamListener listener : twitchListeners) {
                    listener.onReady();
                }
            }

            @Override
            public void onNeedLogin() {
                if (fetchCancelled) {
                    return;
                }
                for (TwitchStreamer.StreamListener listener : twitchListeners) {
                    listener.onCancelled();
                }
            }

            @Override
            public void onTimeout() {
                if (fetchCancelled) {
                    return;
                }
                for (TwitchStreamer.StreamListener listener : twitchListeners) {
                    listener.onTimeout();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (fetchCancelled) {
                    return;
                }
                for (TwitchStreamer.StreamListener listener : twitchListeners) {
                    listener.onFailed(e);
                }
            }
        };

        // The three platform callbacks are attached before fetch, so none is null when the fetcher
        // first reports.
        infoFetcher.fetch(callback);
    }

    /**
     * Audio recording follows the isLiveNotifyAll setting.
     */
    @Override
    protected boolean shouldRecordAudio() {
        return MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isLiveNotifyAll();
    }

    /**
     * Runs on the check thread once per CHECK_INTERVAL. A failed request is only logged; a success
     * with statuses goes to handleStatusMessages, the same path chat pushes take.
     */
    private void checkStreamStatus() {
        Logger.info("multism", "checkStreamStatus");

        new MulticastUpdateRequest(selection, new BaseRequest.Callback<ForwardStatusResponse>() {
            @Override
            public void onFailure(String message) {
                Logger.info("multism", "check status failed." + message);
            }

            @Override
            public void onSuccess(ForwardStatusResponse result) {
                ArrayList<ForwardStatusResponse.ForwardStatus> status = result.statuses;
                if (status == null || status.isEmpty()) {
                    Logger.info("multism", "check status success, result is null or empty");
                } else {
                    handleStatusMessages(status);
                }
            }
        }).execute();
    }

    /**
     * The base class publishes first; then the donation overlays, receivers and status session
     * start, and startTask is posted 3,000 ms later, so the start request goes out after
     * publishing has begun.
     */
    @Override
    protected void publishStream(d_2 rtmpUrl) {
        super.publishStream(rtmpUrl);
        Logger.info("multism", "publishingStream");
        prepareDonationUi();
        registerReceivers(DuRecorderApplication.getAppContext());
        startSession();
        ThreadUtils.postDelayed(startTask, 3 * 1000);

        LiveReport.reportLiveStartResult(LiveToolsPrefs.getInstance(
                DuRecorderApplication.getAppContext()).isSetupComplete(), true);
        // createStreamConfig is evaluated again here only to read the resolution label for the
        // report.
        MulticastReport.reportLiveResolution(createStreamConfig().resolution.label);
        onLiveStarted();
    }

    /**
     * Adds multicast reports to the base error handling; a null exception gives the reason
     * 'onMediaFailed:' with nothing after the colon, and an exception without a message gives
     * 'onMediaFailed:null'.
     */
    @Override
    public void onError(LivePublisher publisher, boolean rtmp, String reason, Exception exception) {
        super.onError(publisher, rtmp, reason, exception);
        String message;
        if (exception == null) {
            message = "";
        } else {
            message = exception.getMessage();
        }
        MulticastReport.reportLiveFailByRtmp("onMediaFailed:" + message);
        ReportEvents.multicastLiveFail("rtmp", "onMediaFailed:" + message);
    }

    /**
     * Each session starts with all three ended flags false, so the first status 0 for a platform
     * shows its toast once.
     */
    private void startSession() {
        youtubeEnded = false;
        facebookEnded = false;
        twitchEnded = false;
        registerStatusListeners();
        // startStatusThread stops any previous thread first, so calling startSession twice leaves
        // one polling thread.
        startStatusThread();
    }

    /**
     * Removes the chat listener and stops the polling thread; clearNotifications calls it.
     */
    private void releaseResources() {
        unregisterStatusListener();
        stopStatusThread();
    }

    /**
     * A fresh HandlerThread per session; the first check runs CHECK_INTERVAL after start, and
     * StatusCheckHandler schedules each one after it.
     */
    private void startStatusThread() {
        stopStatusThread();
        checkThread = new HandlerThread("check stream status");
        checkThread.start();
        checkHandler = new StatusCheckHandler(checkThread.getLooper());
        checkHandler.sendEmptyMessageDelayed(0, CHECK_INTERVAL);
    }

    /**
     * Removing all messages before quitting keeps a pending check from running; nulling
     * checkHandler also ends the rescheduling chain in StatusCheckHandler.
     */
    private void stopStatusThread() {
        if (checkHandler != null) {
            checkHandler.removeCallbacksAndMessages(null);
            checkHandler = null;
        }
        if (checkThread != null) {
            checkThread.quit();
            checkThread = null;
        }
    }

    /**
     * connectAsync gets the uid from resolveUid and a null second argument; the listener is added
     * right away, without waiting for the connection.
     */
    private void registerStatusListeners() {
        ChatServiceManager.getInstance().connectAsync(resolveUid(selection), null);
        ChatServiceManager.getInstance().addListener(statusListener);
    }

    private void unregisterStatusListener() {
        ChatServiceManager.getInstance().removeListener(statusListener);
    }

    /**
     * YouTube takes precedence: with flags 1 and 2 both set the YouTube user id is used, and with
     * only Twitch selected the uid is the string "0".
     */
    private String resolveUid(MulticastState selection) {
        String uid;
        if (selection.isEnabled(1)) {
            uid = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getUserId();
        } else if (selection.isEnabled(2)) {
            uid = FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).getRecorderUid();
        } else {
            uid = "0";
        }
        Logger.info("multism", "uid = " + uid);
        return uid;
    }

    /**
     * A null room id gives the 360p preset; any other id is looked up in EncoderConfig.PRESETS.
     */
    @Override
    protected EncoderConfig createStreamConfig() {
        String checkedId = MultiCastSettings
                .getInstance(DuRecorderApplication.getAppContext()).getLiveRoom();
        EncoderConfig config;
        if (checkedId == null) {
            config = EncoderConfig.preset360p();
        } else {
            config = EncoderConfig.PRESETS.get(checkedId);
        }
        return config;
    }

    //  开始多平台直播
    private void startMultiStream(StreamCallback callback) {
        // Sends a MulticastStopRequest for the selection and matches the URLs it returns against
        // the fetched platforms' values. Example: platforms YouTube, Facebook and Twitch with
        // returned URLs matching YouTube and Twitch leave platforms as [Facebook]; onUrls gets
        // Facebook's name, then onStart runs. No match calls onFailure; a full match calls onStart
        // without onUrls.
        Logger.info("multism", "startMultiStream");
        new MulticastStopRequest(selection, new BaseRequest.Callback<ForwardUrlsResponse>() {
            @Override
            public void onFailure(String message) {
                Logger.info("multism", "startMultiStream onFailure:" + message);
                callback.onFailure();
            }

            @Override
            public void onSuccess(ForwardUrlsResponse body) {
                Logger.info("multism", "startMultiStream onResponse:"
                        + isStopped());
                // A reply that arrives after the live was stopped is ignored, so it cannot report
                // a start or trigger another stopLive.
                if (isStopped()) {
                    return;
                }
                List<String> actual = body.urls;
                if (actual == null) {
                    // A missing list is routed through this callback's own onFailure, which logs
                    // it and calls callback.onFailure.
                    onFailure("result is null:");
                    return;
                }
                if (DebugConfig.enabled) {
                    Logger.info("multism",
                            "ready to push platform count:" + platforms.size()
                                    + "real push platform count:" + actual.size());
                }
                List<MulticastListRequest.ParamItem> pushed = new ArrayList<>();
                for (MulticastListRequest.ParamItem item : platforms) {
                    Logger.info("multism", "start platform:" + item.name);
                    if (actual.contains(item.value)) {
                        pushed.add(item);
                    }
                }
                // 剩下的是未成功推流的平台
                platforms.removeAll(pushed);
                if (pushed.size() != 0 && platforms.size() != 0) {
                    List<String> platformNames = new ArrayList<>();
                    for (MulticastListRequest.ParamItem item : platforms) {
                        platformNames.add(item.name);
                    }
                    callback.onUrls(platformNames);
                }
                if (pushed.size() == 0) {
                    callback.onFailure();
                } else {
                    callback.onStart();
                }
            }
        }).execute();
    }

    @Override
    protected void onFetchCancelled() {
        fetchCancelled = true;
    }

    /**
     * After the base publisher stops, sends a MulticastCreateRequest whose result is only logged,
     * cancels the fetcher, ends the YouTube broadcast and Facebook session, ends the YouTube
     * channel subscribe with the chat manager's status, and reports the minutes live.
     */
    @Override
    protected void stopPublisher() {
        super.stopPublisher();
        new MulticastCreateRequest(selection, new BaseRequest.Callback<EmptyForwardResponse>() {
            @Override
            public void onFailure(String message) {
                Logger.info("multism", "stopMultiStream onFailed:" + message);
            }

            @Override
            public void onSuccess(EmptyForwardResponse body) {
                Logger.info("multism", "stopMultiStream body:" + body);
            }
        }).execute();
        infoFetcher.cancel();

        stopYoutubeBroadcast(selection.youtubeLive.getTitle());

        FacebookUtils.dispatchEvent(selection.facebookLive);

        if (selection.isEnabled(1)) {
            ThreadUtils.post(() -> {
                // The chat manager is cast to MulticastStatusController; a null manager gives
                // status 0.
                MulticastStatusController chat = (MulticastStatusController) LiveController.getChatManager();
                int status = chat != null ? chat.getYoutubeStatus() : 0;

                LiveStreamHelper.endChannelSubscribe(selection.youtubeLive, status,
                        (action, code, time) -> YoutubeReport.reportApiCall(action, code, time, "multicast"));
            });
        }
        // Integer minutes: 125,000 ms live gives 125,000 / 60,000 = 2. A session that never
        // reached onStart has liveStartTime 0 and is not reported.
        if (liveStartTime > 0) {
            int usedTime = (int) ((System.currentTimeMillis() - liveStartTime) / (1000 * 60));
            MulticastReport.reportLiveDuration(usedTime);
            ReportEvents.multicastLiveDuration(usedTime);
        }
    }

    /**
     * Returns at once for an empty argument or an expired YouTube account. Otherwise an
     * EndLiveTask is submitted to BackgroundExecutor and a new thread waits up to 20 seconds for
     * it, so the caller never blocks; a timeout or task exception is swallowed.
     */
    private void stopYoutubeBroadcast(String broadcast) {
        if (TextUtils.isEmpty(broadcast) || YouTubeAccountState.getInstance().isExpired()) {
            return;
        }
        YoutubeReport.reportListCall("liveBroadcasts", "stopLive1", "multicast");
        YoutubeReport.reportTransition("liveBroadcasts", "stopLive2", "multicast");
        new Thread() {
            @Override
            public void run() {
                Future<?> future = BackgroundExecutor.submit(new EndLiveTask(broadcast));
                try {
                    future.get(20, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // ignored
                }
            }
        }.start();
    }

    @Override
    protected void clearNotifications() {
        super.clearNotifications();
        releaseResources();
        // Cancelling here keeps a stop within the 3-second delay from sending the start request
        // afterwards.
        ThreadUtils.cancel(startTask);
        unregisterReceivers(DuRecorderApplication.getAppContext());
        hideDonationUi();
        ViewerPollTask viewerPoll = LiveController.getChatManager();
        if (viewerPoll != null) {
            viewerPoll.release();
        }
        ChatPollTask chatPoll = LiveController.getChatPoll();
        if (chatPoll != null) {
            chatPoll.release();
        }
        MulticastLiveToolsDialog.refreshDialog();
        LiveReport.reportLiveFinish("multicast");
        ToastUtils.show(R.string.durec_live_ended);

        // The subscribe prompt appears only when YouTube was selected.
        if (selection != null) {
            if ((selection.isEnabled(1))) {
                SubscribeGuide.promptSubscribe(DuRecorderApplication.getAppContext());
            }
        }
        reportPlatformStop();
    }

    /**
     * Reports the base class duration once for each selected platform, under two event names each.
     */
    private void reportPlatformStop() {
        MulticastState config = selection;
        if (config.isEnabled(1)) {
            LiveReport.reportLiveDuration("YouTube", duration);
            LiveReport.reportLiveDurationOther("YouTube", duration);
        }
        if (config.isEnabled(2)) {
            LiveReport.reportLiveDuration("Facebook", duration);
            LiveReport.reportLiveDurationOther("Facebook", duration);
        }
        if (config.isEnabled(4)) {
            LiveReport.reportLiveDuration("Twitch", duration);
            LiveReport.reportLiveDurationOther("Twitch", duration);
        }
    }

    /**
     * Shows the donation overlays only for YouTube sessions and only when the current permission
     * guide reports the permission; the rank overlay is shown last.
     */
    private void prepareDonationUi() {
        Context c = DuRecorderApplication.getAppContext();
        // 未选中 youtube 平台不应弹出打赏ui
        if (selection == null || !selection.isEnabled(1)) {
            return;
        }
        if (!PermissionGuideProvider.getCurrentGuide().hasPermission(c)) {
            return;
        }
        clearDonationState();
        showDonationPanel();
        showDonationDialog();
        DonationRankController.show();
    }

    /**
     * Checks permission itself because resumeDonationUi calls it as well as prepareDonationUi.
     */
    private void showDonationDialog() {
        Context c = DuRecorderApplication.getAppContext();
        if (!PermissionGuideProvider.getCurrentGuide().hasPermission(c)) {
            return;
        }
        DonationFloatController.start();
    }

    private void hideDonationDialog() {
        DonationFloatController.stop();
    }

    private void clearDonationState() {
    }

    private void showDonationPanel() {
        LiveGoalController.getInstance().show();
    }

    private void hideDonationPanel() {
        LiveGoalController.getInstance().hide();
    }

    /**
     * Hides the rank, the goal panel and the dialog; sessions without YouTube never showed them
     * and return early.
     */
    private void hideDonationUi() {
        // 未选中 youtube 平台不应弹出打赏ui
        if (selection == null || !selection.isEnabled(1)) {
            return;
        }
        DonationRankController.hide();
        hideDonationPanel();
        hideDonationDialog();
    }

    /**
     * Used during layout editing: the rank and goal are hidden or disabled rather than removed, so
     * resumeDonationUi can restore them, while the dialog is stopped and later restarted.
     */
    private void pauseDonationUi() {
        if (selection == null || !selection.isEnabled(1)) {
            return;
        }
        DonationRankController.setVisible(false);
        LiveGoalController.getInstance().setEnabled(false);
        hideDonationDialog();
    }

    private void resumeDonationUi() {
        if (selection == null || !selection.isEnabled(1)) {
            return;
        }
        DonationRankController.setVisible(true);
        LiveGoalController.getInstance().setEnabled(true);
        showDonationDialog();
    }

    /**
     * The same liveReceiver is registered twice: with LocalBroadcastManager for the two in-app
     * layout actions, and with the application context for SCREEN_OFF and SCREEN_ON, which are
     * system broadcasts and so never arrive through LocalBroadcastManager.
     */
    private void registerReceivers(final Context context) {
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter("action_start_adjust_live_component_location");
        filter.addAction("action_complete_adjust_live_component_location");
        LocalBroadcastManager.getInstance(context).registerReceiver(liveReceiver, filter);

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction("android.intent.action.SCREEN_OFF");
        screenFilter.addAction("android.intent.action.SCREEN_ON");
        context.getApplicationContext().registerReceiver(liveReceiver, screenFilter);
    }

    /**
     * Both registrations are removed together, mirroring registerReceivers; the flag makes a
     * second call return at once.
     */
    private void unregisterReceivers(Context context) {
        if (!receiverRegistered) {
            return;
        }
        receiverRegistered = false;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(liveReceiver);
        context.getApplicationContext().unregisterReceiver(liveReceiver);
    }

    /**
     * The anonymous receiver unregisters itself on the first USER_PRESENT, so the screen-off toast
     * appears once per stop.
     */
    private void registerUserPresentReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.USER_PRESENT");
        DuRecorderApplication.getAppContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ToastUtils.show(R.string.durec_stop_live_for_screen_off);
                DuRecorderApplication.getAppContext().unregisterReceiver(this);
            }
        }, filter);
    }

    /**
     * Each build*Url returns null for null input; otherwise it returns what d_2.a gives for two of
     * the object's fields, compared as-is with a status's forwardUrl.
     */
    private String buildYoutubeUrl(LiveBroadcastInfo info) {
        if (info == null) {
            return null;
        }
        return d_2.a(info.getUrl(), info.getStreamKey());
    }

    private String buildFacebookUrl(FacebookLiveSession live) {
        if (live == null) {
            return null;
        }
        return d_2.a(live.getName(), live.getUrl());
    }

    private String buildTwitchUrl(LiveParams info) {
        if (info == null) {
            return null;
        }
        return d_2.a(info.getName(), info.getUrl());
    }

    /**
     * Sets each matched platform's ended flag from its status (0 ended, anything else running),
     * toasts and reports only on a running-to-ended change, then either stops the live when every
     * selected platform has ended or broadcasts action_multi_live_status with one int extra per
     * matched platform.
     */
    private void handleStatusMessages(List<ForwardStatusResponse.ForwardStatus> statuses) {
        if (statuses == null || statuses.isEmpty()) {
            return;
        }
        Intent intent = new Intent("action_multi_live_status");
        for (int i = 0; i < statuses.size(); i++) {
            ForwardStatusResponse.ForwardStatus status = statuses.get(i);
            // A null entry returns immediately: later entries are skipped and neither the stop
            // check nor the broadcast runs.
            if (status == null) {
                return;
            }
            Logger.info("multism", status.toString());
            // A status matches a platform when its flag is set and the forwardUrl equals the built
            // URL or contains the lower-case platform name. The else-if order means a URL
            // containing both youtube and twitch counts for YouTube only.
            if (selection.isEnabled(1)
                    && (TextUtils.equals(status.forwardUrl, buildYoutubeUrl(selection.youtubeLive)) || matchesPlatform(status.forwardUrl, "youtube"))) {
                intent.putExtra("youtube", status.status);
                if (!isYoutubeEnded() && status.status == 0) {
                    ToastUtils.showLong(R.string.durec_ytb_live_stopped);
                    MulticastReport.reportPlatformDisconnect("youtube");
                }
                youtubeEnded = status.status == 0;
            } else if (selection.isEnabled(2)
                    && (TextUtils.equals(status.forwardUrl, buildFacebookUrl(selection.facebookLive)) || matchesPlatform(status.forwardUrl, "facebook"))) {
                intent.putExtra("facebook", status.status);
                if (!isFacebookEnded() && status.status == 0) {
                    ToastUtils.showLong(appstacks.message.R.string.Widget_Design_Snackbar);
                    MulticastReport.reportPlatformDisconnect("facebook");
                }
                facebookEnded = status.status == 0;
            } else if (selection.isEnabled(4)
                    && (TextUtils.equals(status.forwardUrl, buildTwitchUrl(selection.twitchLive)) || matchesPlatform(status.forwardUrl, "twitch"))) {
                intent.putExtra("twitch", status.status);
                if (!isTwitchEnded() && status.status == 0) {
                    ToastUtils.showLong(R.string.durec_twitch_live_stopped);
                    MulticastReport.reportPlatformDisconnect("twitch");
                }
                twitchEnded = status.status == 0;
            }
        }
        // Example: with YouTube and Twitch selected, statuses 0 for YouTube and 1 for Twitch leave
        // twitchEnded false, so the broadcast is sent; a later 0 for Twitch stops the live and
        // sends no broadcast for that batch.
        if (allPlatformsEnded()) {
            stopLive();
            MulticastReport.reportStopLiveFail("all_platform_stop");
            ReportEvents.multicastStopLiveFail("all_platform_stop");
            Logger.info("multism", "all platform has stopped by chat message or check status thread");
        } else {
            LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);
        }
    }

    /**
     * Case-sensitive substring test; an empty URL or name never matches.
     */
    private boolean matchesPlatform(String url, String platform) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(platform)) {
            return false;
        }
        return url.contains(platform);
    }

    public boolean isYoutubeEnded() {
        return youtubeEnded;
    }

    public boolean isFacebookEnded() {
        return facebookEnded;
    }

    public boolean isTwitchEnded() {
        return twitchEnded;
    }

    /**
     * Only selected platforms count. With no flag set it returns true, so any status batch that
     * reaches the check stops the live.
     */
    private boolean allPlatformsEnded() {
        boolean allEnded = true;
        if (selection.isEnabled(1)) {
            allEnded &= youtubeEnded;
        }
        if (selection.isEnabled(2)) {
            allEnded &= facebookEnded;
        }
        if (selection.isEnabled(4)) {
            allEnded &= twitchEnded;
        }
        return allEnded;
    }

    /**
     * Fixed id, also passed to LiveReport when the push URL is empty.
     */
    @Override
    protected String getLiveId() {
        return "multicast";
    }

    /**
     * One-shot timer on the main looper; its handler is created on the first start and reused
     * after that.
     */
    private class DurationMonitor {

        Handler handler;

        void startMonitor() {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == WHAT_STOP) {
                            Logger.info("multism", "time monitor stopLive");
                            ToastUtils.showLong(R.string.durec_live_no_more_than_6_hours);
                            stopLive();
                            MulticastReport.reportStopLiveFail("live_duration_overtime");
                            ReportEvents.multicastStopLiveFail("live_duration_overtime");
                        }
                    }
                };
            }
            Logger.info("multism", "startMonitor:" + maxLiveDuration);
            // Removing first means a restart replaces the old deadline instead of adding a second
            // one.
            handler.removeMessages(WHAT_STOP);
            handler.sendEmptyMessageDelayed(WHAT_STOP, maxLiveDuration);
        }

        /**
         * Leaves the handler in place for a later startMonitor.
         */
        void stopMonitor() {
            Logger.info("multism", "stopMonitor");
            if (handler != null) {
                handler.removeMessages(WHAT_STOP);
            }
        }
    }

    /**
     * Runs on the check thread's looper. Each message performs one check, then reschedules through
     * the checkHandler field rather than through this, so once stopStatusThread nulls the field
     * the chain stops.
     */
    private class StatusCheckHandler extends Handler {

        public StatusCheckHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            checkStreamStatus();
            // 检查线程未停止时继续调度下一次检查
            if (checkHandler != null) {
                checkHandler.sendEmptyMessageDelayed(0, CHECK_INTERVAL);
            }
        }
    }

    /**
     * Result of startMultiStream: onUrls may come before onStart with the names of platforms not
     * receiving the stream, and onFailure replaces both.
     */
    protected interface StreamCallback {

        void onStart();

        void onUrls(List<String> urls);

        void onFailure();
    }

    /**
     * Fetch lifecycle from fetchLiveInfo: onPrepare when streams are ready, onError with the
     * fetcher's message, and onStop when the fetcher calls onComplete.
     */
    public interface LiveStateListener {

        void onPrepare();

        void onError(String error);

        void onStop();
    }

}
