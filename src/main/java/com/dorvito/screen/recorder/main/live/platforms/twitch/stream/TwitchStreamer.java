/*
 * Starts a Twitch broadcast and reports each outcome, built on PlatformBase. fetchLiveInfo asks a
 * LiveStarter to start it, tells every registered StreamListener the outcome, and then calls
 * onFetchSuccess with the URL from d_2.a, or calls onFetchFailed. The remaining overrides hook
 * lifecycle points of the base class to send LiveReport analytics, choose the encoder preset from
 * TwitchPrefs, and cancel the starter when fetching is cancelled or publishing stops. The
 * LiveParams given to the constructor are shared by the starter and this class.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.stream;

import android.content.Context;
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
import com.dorvito.screen.recorder.main.live.platforms.twitch.chat.TwitchChatManager;
import com.dorvito.screen.recorder.main.live.platforms.twitch.starter.LiveStarter;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveParams;
import com.dorvito.screen.recorder.main.live.platforms.twitch.ui.LiveToolsDialog;
import com.dorvito.screen.recorder.main.live.platforms.twitch.ui.ViewerCountPresenter;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TwitchStreamer extends PlatformBase {
    private LiveStarter starter;
    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed while a callback loop is
     * iterating without a ConcurrentModificationException. Adding the same listener twice keeps a
     * single entry, so it is notified once.
     */
    private Set<StreamListener> listeners;
    private LiveParams params;

    /**
     * Called from the matching LiveStarter.StartCallback method in fetchLiveInfo, for every
     * listener present at that moment and before the base class hears of the outcome.
     */
    public interface StreamListener {
        void onReady();
        void onFailed(Exception ex);
        void onCancelled();
        void onTimeout();
    }

    public TwitchStreamer(LiveParams params) {
        this.starter = new LiveStarter(params);
        listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.params = params;
    }

    @Override
    public void fetchLiveInfo() {
        // In every branch the listeners are told first, and only then does the base class get
        // onFetchSuccess or onFetchFailed.
        starter.startLive(new LiveStarter.StartCallback() {
            @Override
            public void onSuccess() {
                for (StreamListener listener : listeners) {
                    listener.onReady();
                }
                // LiveParams is read here as a StreamInfo. onReady has already fired, so listeners
                // see ready even when the URL below comes back empty and the fetch then fails.
                StreamInfo streamInfo = params;
                String rtmpUrl = d_2.a(streamInfo.getName(), streamInfo.getUrl());
                Logger.log("twistm", "prepareToStreaming rtmpUrl:" + rtmpUrl);
                // A null or empty result from d_2.a is reported under the live id and treated as a
                // failed fetch.
                if (TextUtils.isEmpty(rtmpUrl)) {
                    LiveReport.reportYoutubeCreateApiFail(getLiveId());
                    onFetchFailed();
                } else {
                    onFetchSuccess(rtmpUrl);
                }
            }

            // A required login reaches listeners as onCancelled rather than onFailed, but the base
            // class still sees a failed fetch.
            @Override
            public void onNeedLogin() {
                for (StreamListener listener : listeners) {
                    listener.onCancelled();
                }
                onFetchFailed();
            }

            @Override
            public void onTimeout() {
                for (StreamListener listener : listeners) {
                    listener.onTimeout();
                }
                onFetchFailed();

            }

            @Override
            public void onFailure(Exception ex) {
                for (StreamListener listener : listeners) {
                    listener.onFailed(ex);
                }
                onFetchFailed();
            }
        });
    }

    @Override
    public void onError(LivePublisher publisher, boolean isVideo, String tip, Exception ex) {
        super.onError(publisher, isVideo, tip, ex);
        // Only errors with isVideo false are reported as a MEDIA connect failure; video errors go
        // to the base handler alone.
        if (!isVideo) {
            LiveReport.reportTwitchConnectFail("MEDIA");
        }
    }

    @Override
    protected void onStreamRetry() {
        ToastUtils.showLong(R.string.Widget_AppCompat_Light_ListView_DropDown);
    }

    @Override
    protected void clearNotifications() {
        super.clearNotifications();
        LiveReport.reportLoginFail("Twitch", getLiveId());
        LiveReport.reportShareLive("Twitch", getLiveId());
        String liveLink = params.getPath();
        // Both counts stay 0 when the matching poller is absent, so the finish reports always
        // carry a number.
        int viewerCount = 0;
        int totalComment = 0;
        // Each poller's count is read before its stop() call, and stop is skipped when
        // LiveController returns null.
        ViewerCountPresenter viewerCountPresenter = (ViewerCountPresenter) LiveController.getChatManager();
        if (viewerCountPresenter != null) {
            viewerCount = viewerCountPresenter.getViewerCount();
            viewerCountPresenter.stop();
        }
        TwitchChatManager chatManager = (TwitchChatManager) LiveController.getChatPoll();
        if (chatManager != null) {
            totalComment = chatManager.getChatTotal();
            chatManager.stop();
        }

        LiveToolsDialog.dismiss();
        LiveReport.reportLiveFinish("Twitch");
        LiveReport.reportLiveLink("Twitch", liveLink);
        LiveReport.reportLiveVisitors("Twitch", Integer.toString(viewerCount));
        LiveReport.reportLiveComments("Twitch", Integer.toString(totalComment));

        ToastUtils.show(com.dorvito.capturefree.recorder.R.string.durec_live_ended);
    }

    @Override
    protected boolean shouldRecordAudio() {
        // Reads the same TwitchPrefs flag that the audio switch in LiveToolsDialog writes.
        return TwitchPrefs.getInstance(DuRecorderApplication.getAppContext()).isNotifyAllowed();
    }

    @Override
    protected void publishStream(d_2 rtmp) {
        // The success reports and onLiveStarted run only after the base class has published.
        super.publishStream(rtmp);
        LiveReport.reportTwitchConnectSuccess();
        LiveReport.reportLiveStartTrue("Twitch");
        ReportEvents.reportSuccess("twitch_publishing_stream_success");
        onLiveStarted();
    }

    @Override
    protected EncoderConfig createStreamConfig() {
        Context stateContext = DuRecorderApplication.getAppContext();
        String lastRegion = TwitchPrefs.getInstance(stateContext).getLastRegion();
        // With no saved region the 360p preset is used; otherwise the saved string is the key
        // looked up in EncoderConfig.PRESETS.
        if (lastRegion == null) {
            return EncoderConfig.preset360p();
        } else {
            return EncoderConfig.PRESETS.get(lastRegion);
        }
    }

    @Override
    protected void onFetchCancelled() {
        // Cancelling the fetch and stopping the publisher both call cancelLive, so the starter is
        // told to cancel in either case.
        starter.cancelLive();
    }

    @Override
    protected void stopPublisher() {
        super.stopPublisher();
        starter.cancelLive();
    }

    public void addListener(StreamListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StreamListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected String getLiveId() {
        // Used as the id in the LiveReport calls above.
        return "Twitch";
    }
}
