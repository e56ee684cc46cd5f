/*
 * Runs a Facebook live stream on top of PlatformBase. fetchLiveInfo asks the fetcher to start the
 * live: on success it hands a non-empty rtmpUrl taken from the session to onFetchSuccess, and each
 * failure notifies the registered StreamListeners and then calls finishLive. publishStream reports
 * the start and the chosen privacy target. clearNotifications releases the viewer and chat pollers
 * and opens the result screen with their counts. Encoder settings come from the saved live room
 * preset, and stopping the publisher also cancels the fetcher and dispatches an event for the
 * session.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.stream;

import android.text.TextUtils;

import appstacks.message.R;

import com.c.a.a.d_2;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.EncoderConfig;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LivePublisher;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.base.PlatformBase;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.chat.FacebookChatPoller;
import com.dorvito.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveResultActivity;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbJsonUtil;
import com.dorvito.screen.recorder.main.live.platforms.facebook.fetcher.FacebookLiveFetcher;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.target.LiveToolsBox;
import com.dorvito.screen.recorder.main.live.platforms.facebook.target.ViewerPollTask;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FacebookLiveStreamer extends PlatformBase {
    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed while a callback loop
     * iterates, without ConcurrentModificationException. Adding the same listener twice keeps one
     * entry, and a null listener throws NullPointerException.
     */
    private Set<StreamListener> listeners;
    private FacebookLiveFetcher streamer;
    /**
     * The session serves both as the fetcher's config and as the StreamInfo read for the stream
     * address and the result-screen arguments.
     */
    private FacebookLiveSession config;

    public FacebookLiveStreamer(FacebookLiveSession config) {
        this.config = config;
        this.streamer = new FacebookLiveFetcher(config);
        this.listeners = Collections.newSetFromMap(new ConcurrentHashMap<FacebookLiveStreamer.StreamListener, Boolean>());
    }

    public void addListener(StreamListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StreamListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void fetchLiveInfo() {
        streamer.startLive(new FacebookLiveFetcher.FetcherCallback() {
            @Override
            public void onSuccess() {
                StreamInfo streamInfo = config;
                String rtmpUrl = d_2.a(streamInfo.getName(), streamInfo.getUrl());
                Logger.log("fbstrm", "prepareToStreaming rtmpUrl empty:" + TextUtils.isEmpty(rtmpUrl));
                // An empty rtmpUrl ends the live with a failure report instead of streaming.
                if (TextUtils.isEmpty(rtmpUrl)) {
                    LiveReport.reportYoutubeCreateApiFail(getLiveId());
                    finishLive();
                } else {
                    onFetchSuccess(rtmpUrl);
                }
            }

            @Override
            public void onNeedLogin() {
                // Each failure callback notifies every listener through a different StreamListener
                // method before finishLive. Here it is onPrepared; timeout uses onStarted, missing
                // permission uses onStopped, and errors use onError with the exception.
                for (FacebookLiveStreamer.StreamListener listener : listeners) {
                    listener.onPrepared();
                }
                finishLive();
            }

            @Override
            public void onTimeout() {
                for (FacebookLiveStreamer.StreamListener listener : listeners) {
                    listener.onStarted();
                }
                finishLive();
            }

            @Override
            public void onLackLivePermission() {
                for (FacebookLiveStreamer.StreamListener listener : listeners) {
                    listener.onStopped();
                }
                finishLive();
            }

            @Override
            public void onError(Exception e) {
                Logger.log("fbstrm", "onLiveStartFailed" + state);
                Logger.log("fbstrm", "live life exception");
                for (FacebookLiveStreamer.StreamListener listener : listeners) {
                    listener.onError(e);
                }
                finishLive();
            }
        });
    }

    @Override
    protected void clearNotifications() {
        super.clearNotifications();
        StreamInfo ytbConfig = config;
        String cookie = ytbConfig.getPath();
        String accessToken = ytbConfig.getHost();
        // Counts are read before each poller is released. Both stay 0 when the matching poller is
        // absent, so the result screen then gets 0 for that count.
        int maxViewCount = 0;
        int totalCount = 0;
        ViewerPollTask viewerPollTask = (ViewerPollTask) LiveController.getChatManager();
        if (viewerPollTask != null) {
            maxViewCount = viewerPollTask.getPreviousCount();
            viewerPollTask.release();
        }
        FacebookChatPoller chatTask = (FacebookChatPoller) LiveController.getChatPoll();
        if (chatTask != null) {
            totalCount = chatTask.getTotal();
            chatTask.release();
        }
        LiveToolsBox.refreshDialog();
        // The session's path and host are passed as the cookie and access token arguments,
        // together with the peak viewer count and the chat total.
        FacebookLiveResultActivity.start(DuRecorderApplication.getAppContext(), cookie, accessToken, maxViewCount, totalCount);
        LiveReport.reportLoginFail("Facebook", getLiveId());
        LiveReport.reportShareLive("Facebook", getLiveId());
    }

    @Override
    protected boolean shouldRecordAudio() {
        return FbLivePrefs.getInstance(DuRecorderApplication.getAppContext())
                .isLiveNotifyAllowed();
    }

    @Override
    protected void publishStream(d_2 streamInfo) {
        // The base publish runs first; the success reports and onLiveStarted follow only after it
        // returns.
        super.publishStream(streamInfo);
        LiveReport.reportFacebookConnectSuccess();
        LiveReport.reportLivePrivacy("Facebook", buildPrivacyLabel());
        LiveReport.reportLiveStartTrue("Facebook");
        ReportEvents.reportSuccess("facebook_publishing_stream_success");
        onLiveStarted();
    }

    // Report label for the chosen live target: a page, a group or a privacy level.
    private String buildPrivacyLabel() {
        FbLivePrefs prefs = FbLivePrefs.getInstance(DuRecorderApplication.getAppContext());
        Object target = FbJsonUtil.parseTargetJson(prefs.getLiveTarget());
        String result = "";
        if (target instanceof FacebookPage) {
            // A page named X gives page_X, and a profile named X gives group_X.
            result += "page_" + ((FacebookPage) target).name;
        } else if (target instanceof FacebookProfile) {
            result += "group_" + ((FacebookProfile) target).name;
        } else if (target instanceof String) {
            String privacy = (String) target;
            // For example, a saved target of SELF yields "only me". A string not listed here, or a
            // target that is neither a page, a profile nor a string, yields "public".
            if ("ALL_FRIENDS".equals(privacy)) {
                result += "friends";
            } else if ("FRIENDS_OF_FRIENDS".equals(privacy)) {
                result += "friends of friends";
            } else if ("SELF".equals(privacy)) {
                result += "only me";
            } else {
                result += "public";
            }
        } else {
            result += "public";
        }
        return result;
    }

    @Override
    public void onError(LivePublisher publisher, boolean stopLive, String msg, Exception exception) {
        super.onError(publisher, stopLive, msg, exception);

        // Only errors that keep the live running are reported as a media connect failure; errors
        // that stop it get the base handling alone.
        if (!stopLive) {
            LiveReport.reportFacebookConnectFail("MEDIA");
        }
    }

    @Override
    protected void onStreamRetry() {
        ToastUtils.showLong(R.string.Widget_AppCompat_Spinner_DropDown_ActionBar);
    }

    @Override
    protected EncoderConfig createStreamConfig() {
        String liveRoomId = FbLivePrefs.getInstance(DuRecorderApplication.getAppContext())
                .getLiveRoom();
        // With no saved live room, the 360p preset is used; otherwise the preset stored under that
        // room id is returned.
        if (liveRoomId == null) {
            return EncoderConfig.preset360p();
        }
        return EncoderConfig.PRESETS.get(liveRoomId);
    }

    @Override
    protected void onFetchCancelled() {
        // Only the fetcher is cancelled here; no listeners are notified.
        streamer.cancel();
    }

    @Override
    protected void stopPublisher() {
        // The base publisher stops first, then the fetcher is cancelled and an event is dispatched
        // for the session.
        super.stopPublisher();
        releaseResources();
    }

    private void releaseResources() {
        streamer.cancel();
        FacebookUtils.dispatchEvent(config);
    }

    @Override
    protected String getLiveId() {
        // Used as the live id in the report calls above.
        return "Facebook";
    }

    /**
     * Callbacks fired from the failure paths of fetchLiveInfo, each followed by finishLive.
     */
    public interface StreamListener {
        void onPrepared();

        void onStarted();

        void onStopped();

        void onError(Exception exception);

        void onPaused();
    }
}
