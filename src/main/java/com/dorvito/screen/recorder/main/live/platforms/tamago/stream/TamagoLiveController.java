/*
 * Runs the Tamago live stream lifecycle on top of PlatformBase. fetchLiveInfo asks a TamagoFetcher
 * built from the session for stream details, and the result either passes an address to
 * onFetchSuccess or ends in onFetchFailed after the registered StreamListeners are told the
 * outcome. Encoder settings and the audio flag come from TamagoPrefs, the same store the live
 * tools dialog writes. clearNotifications releases the chat and stats helpers, closes the tools
 * dialog and reports the session length, and stopping the publisher also cancels the fetcher.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.stream;

import android.text.TextUtils;

import com.c.a.a.d_2;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.EncoderConfig;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LivePublisher;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.base.PlatformBase;
import com.dorvito.screen.recorder.main.live.platforms.tamago.activity.TamagoLiveEvents;
import com.dorvito.screen.recorder.main.live.platforms.tamago.adapter.TamagoLiveAdapter;
import com.dorvito.screen.recorder.main.live.platforms.tamago.fetcher.TamagoFetcher;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.TamagoParams;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;
import com.dorvito.screen.recorder.main.live.platforms.tamago.ui.LiveToolsDialog;
import com.dorvito.screen.recorder.main.live.platforms.tamago.ui.TamagoStatItem;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TamagoLiveController extends PlatformBase {
    private TamagoParams session;
    private TamagoFetcher streamer;
    /**
     * Backed by a concurrent map, so a listener can be added or removed while a fetch callback is
     * iterating without a ConcurrentModificationException; adding the same listener twice keeps
     * one entry.
     */
    private Set<StreamListener> listeners;

    public TamagoLiveController(TamagoParams session) {
        // The fetcher and onSuccess share this one session object; onSuccess reads its name and
        // URL after the fetch completes.
        this.streamer = new TamagoFetcher(session);
        this.listeners = Collections.newSetFromMap(new ConcurrentHashMap<StreamListener, Boolean>());
        this.session = session;
    }

    @Override
    protected void fetchLiveInfo() {
        streamer.fetch(new TamagoFetcher.Callback() {

            @Override
            public void onSuccess() {
                StreamInfo info = session;
                // The stream address is derived from the session name and URL; an empty or null
                // result is reported and routed to onFetchFailed instead of starting the
                // publisher.
                String rtmpUrl = d_2.a(info.getName(), info.getUrl());
                Logger.log("lsm", "prepareToStreaming rtmpUrl:" + rtmpUrl);
                if (TextUtils.isEmpty(rtmpUrl)) {
                    LiveReport.reportYoutubeCreateApiFail(getLiveId());
                    onFetchFailed();
                } else {
                    onFetchSuccess(rtmpUrl);
                }
            }

            @Override
            public void onTimeout() {
                // Listeners are notified before the base class is told the fetch failed.
                for (StreamListener listener : listeners) {
                    listener.onStreamStopped();
                }
                onFetchFailed();
            }

            @Override
            public void onFailure(Exception error) {
                for (StreamListener listener : listeners) {
                    listener.onStreamFailed(error);
                }
                onFetchFailed();
            }

            @Override
            public void onNeedLogin() {
                for (StreamListener listener : listeners) {
                    listener.onStreamReady();
                }
                onFetchFailed();
            }

        });
    }

    @Override
    protected void clearNotifications() {
        // The base cleanup runs first. Each helper is fetched from LiveController and cast to its
        // Tamago type, so a helper of another type would throw ClassCastException; null helpers
        // are skipped.
        super.clearNotifications();
        TamagoStatItem stat = (TamagoStatItem) LiveController.getChatManager();
        if (stat != null) {
            stat.release();
        }
        TamagoLiveAdapter chat = (TamagoLiveAdapter) LiveController.getChatPoll();
        if (chat != null) {
            chat.release();
        }
        LiveToolsDialog.dismiss();
        ToastUtils.show(R.string.durec_live_ended);
        LiveReport.reportLiveFinish("Tamago");
        // duration is the inherited session length, sent to two separate reports under the Tamago
        // name.
        LiveReport.reportLiveDuration("Tamago", duration);
        LiveReport.reportLiveDurationOther("Tamago", duration);

    }

    @Override
    protected boolean shouldRecordAudio() {
        TamagoPrefs prefs = TamagoPrefs.getInstance(DuRecorderApplication.getAppContext());
        return prefs.isNotifyLiveAllowed();
    }

    @Override
    protected void publishStream(d_2 builder) {
        // The start is logged and onLiveStarted called only after the base publish returns.
        super.publishStream(builder);
        TamagoLiveEvents.logStartLiveSuccess();
        onLiveStarted();
    }

    @Override
    protected EncoderConfig createStreamConfig() {
        TamagoPrefs prefs = TamagoPrefs.getInstance(DuRecorderApplication.getAppContext());
        String preset = prefs.getResolution();
        EncoderConfig resp;
        // No stored preset means the 360p default; otherwise the stored name is used as the key
        // into EncoderConfig.PRESETS.
        if (preset == null) {
            resp = EncoderConfig.preset360p();
        } else {
            resp = EncoderConfig.PRESETS.get(preset);
        }
        return resp;
    }

    @Override
    protected void onFetchCancelled() {
        streamer.cancel();
    }

    @Override
    protected void stopPublisher() {
        super.stopPublisher();
        // Cancels the fetcher after the publisher stops, so a fetch still running when streaming
        // ends does not keep going.
        streamer.cancel();
    }

    @Override
    public void onError(LivePublisher publisher, boolean isRetrying, String error, Exception exception) {
        super.onError(publisher, isRetrying, error, exception);
        TamagoLiveEvents.logLiveException(error);
    }

    @Override
    public void onFinished(LivePublisher publisher, boolean isRetrying, String finished, Exception e) {
        super.onFinished(publisher, isRetrying, finished, e);
        TamagoLiveEvents.logLiveException(finished);
    }

    @Override
    protected void onStreamRetry() {
        ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_Spinner_Underlined);
    }

    @Override
    public void onReconnecting() {
        TamagoLiveEvents.logLiveStoppedPassive();
    }

    public void addListener(StreamListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StreamListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected String getLiveId() {
        return "Tamago";
    }


    public interface StreamListener {
        void onStreamReady();
        void onStreamFailed(Exception error);
        void onStreamStopped();
    }

}
