/*
 * Runs an RTMP live stream on top of PlatformBase. fetchLiveInfo resolves the push URL through
 * RtmpFetcher, notifies the registered StreamStateListeners, and then passes the outcome to the
 * base class's onFetchSuccess or onFetchFailed. prepareToStream publishes on a background thread,
 * but only while the state is still FETCHING. The remaining overrides tie state changes, errors
 * and the end of a stream to reports, toasts, broadcasts and the global AppConfig.liveActive flag.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.stream;

import android.text.TextUtils;

import com.c.a.a.d_2;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.EncoderConfig;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LivePublisher;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.base.PlatformBase;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.fetch.RtmpFetcher;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfoCopier;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpReporter;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.toolbox.LiveToolsDialog;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stream Manager
 */

public class RtmpStreamManager extends PlatformBase {
    /**
     * Backed by a ConcurrentHashMap key set, so listeners can be added or removed while a callback
     * loop iterates. Adding the same listener twice keeps one entry.
     */
    private Set<StreamStateListener> listeners;
    private RtmpServerInfoCopier config;
    private RtmpFetcher fetcher;

    public RtmpStreamManager(RtmpServerInfoCopier config) {
        super();
        // The fetcher is built from the same config that is kept for start-failure reports.
        fetcher = new RtmpFetcher(config);
        listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.config = config;
    }

    @Override
    protected void fetchLiveInfo() {
        Logger.log("RTMPStreamManager", "startFetchLiveInfo");

        fetcher.fetchUrl(new RtmpFetcher.FetchCallback() {
            @Override
            public void onSuccess(String url) {
                // Listeners hear of the outcome before the base class acts on it.
                for (StreamStateListener listener : listeners) {
                    listener.onFetchSucceeded();
                }
                RtmpStreamManager.this.onFetchSuccess(url);
            }

            @Override
            public void onFailure() {
                for (StreamStateListener listener : listeners) {
                    listener.onFetchFailed();
                }
                RtmpStreamManager.this.onFetchFailed();
            }
        });
    }

    public void addListener(StreamStateListener l) {
        listeners.add(l);
    }

    public void removeListener(StreamStateListener l) {
        listeners.remove(l);
    }

    @Override
    protected void prepareToStream(String url) {
        Logger.log("RTMPStreamManager", "prepareToStreaming:" + state);
        // If the state has left FETCHING by the time the URL arrives, the stream is stopped
        // instead of published.
        if (state != LiveStreamer.State.FETCHING) {
            stopLive();
            return;
        }

        LiveReport.reportLiveStateBeforePublishing(getLiveId());
        // The state is checked again on the worker thread because it can change between scheduling
        // and running; if it did, the task returns without publishing.
        ThreadUtils.execute(() -> {
            if (state != LiveStreamer.State.FETCHING) {
                return;
            }
            publishStream(d_2.a(url));
        });
    }

    @Override
    protected void publishStream(d_2 info) {
        super.publishStream(info);
        // The start broadcast is sent only after the base publishStream call returns.
        sendLiveStartBroadcast();
    }

    @Override
    protected void clearNotifications() {
        super.clearNotifications();
        LiveToolsDialog.refreshDialog();
        // endReason is set in onFinished. TextUtils.equals treats null as different from the
        // string, so a missing reason shows the generic ended toast.
        if (TextUtils.equals("interrupt_by_server", endReason)) {
            ToastUtils.show(R.string.durec_live_interrupt_by_server);
        } else {
            ToastUtils.show(R.string.durec_live_ended);
        }
        LiveReport.reportLiveFinish("Rtmp");
        LiveReport.reportLiveDuration("Rtmp", duration);
        LiveReport.reportLiveDurationOther("Rtmp", duration);
    }

    @Override
    public void onError(LivePublisher publisher, boolean wasRecording, String message, Exception e) {
        super.onError(publisher, wasRecording, message, e);
        // Only failures before recording began are reported as start failures, tagged with the
        // config's name.
        if (!wasRecording) {
            RtmpReporter.reportStartFail(this.config.getName(), message);
        }
    }

    private String endReason;

    @Override
    public void onFinished(LivePublisher publisher, boolean wasRecording, String reason, Exception e) {
        // Stored before the base call runs, so the reason is already set for anything that call
        // triggers.
        this.endReason = reason;
        super.onFinished(publisher, wasRecording, reason, e);
        if (!wasRecording) {
            RtmpReporter.reportStartFail(this.config.getName(), reason);
        }
    }

    @Override
    protected EncoderConfig createStreamConfig() {
        // Picks the encoder preset keyed by the saved live resolution setting.
        return EncoderConfig.PRESETS
                .get(RtmpLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveResolution());
    }

    @Override
    public void onStarted() {
        onLiveStarted();
    }

    @Override
    protected boolean shouldRecordAudio() {
        // Audio recording follows the isLowLatencyEnabled setting.
        return RtmpLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isLowLatencyEnabled();
    }

    @Override
    protected void setState(LiveStreamer.State state) {
        super.setState(state);
        // AppConfig.liveActive is true only in LIVING or PAUSED; every other state clears it.
        if (state == LiveStreamer.State.LIVING || state == LiveStreamer.State.PAUSED) {
            AppConfig.liveActive = true;
        } else {
            AppConfig.liveActive = false;
        }
    }

    @Override
    protected void finishLive() {
        // When stopping is set, the base teardown runs. Otherwise only a stop broadcast is sent,
        // and the base finishLive is not called from here.
        if (this.stopping) {
            super.finishLive();
        } else {
            sendLiveStopBroadcast();
        }
    }

    @Override
    protected String getLiveId() {
        // This same id is passed to the report made before publishing.
        return "Rtmp";
    }

    public interface StreamStateListener {
        void onFetchSucceeded();

        void onFetchFailed();
    }
}
