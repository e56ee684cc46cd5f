/*
 * Runs one live-streaming session through the states PREPARED, FETCHING, LIVING, PAUSED and
 * STOPPED. startLive asks for audio permission and then screen-capture permission. Once both are
 * granted, the subclass's fetchLiveInfo runs and reports back through onFetchSuccess or
 * onFetchFailed. prepareToStream then posts publishStream, which builds a LivePublisher whose
 * events come back to this object. Finish, error and frame-sent events are posted through
 * ThreadUtils, set STOPPED and run finishLive to tear down windows and panels and broadcast the
 * stop. setState mirrors every state into AppConfig.liveActive and LiveStateHolder, and the
 * session duration is tracked without the time spent paused.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import appstacks.message.R;

import com.c.a.a.d_2;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.LiveStateHolder;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.analytics.pausebitmap.permission.LivePermissions;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.main.recorder.permission.AudioRecordPermission;
import com.dorvito.screen.recorder.main.recorder.permission.ScreenRecordPermission;
import com.dorvito.screen.recorder.main.settings.whitebox.WhiteboxEventKeys;
import com.dorvito.screen.recorder.main.settings.whitebox.WhiteboxPreferences;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply fetchLiveInfo and shouldRecordAudio, and must end a fetch by calling
 * onFetchSuccess or onFetchFailed. A fetch that never reports leaves the state at FETCHING until
 * stopLive runs.
 */
public abstract class LiveStreamer implements LivePublisher.PublishListener {
    private static final String TAG = "lsm";
    protected LivePublisher publisher;
    /**
     * Every session starts and ends in STOPPED, because startLive is ignored in any other state.
     */
    protected State state = State.STOPPED;
    private PrepareListener listener;
    private long startTime = 0;
    /**
     * Zero means not paused. pauseLive sets it, and resumeLive or updateDuration adds the elapsed
     * gap into pausedTotal and clears it.
     */
    private long pauseTime = 0;
    private long pausedTotal = 0;
    /**
     * Milliseconds of streaming time excluding pauses, computed only when finishLive runs.
     */
    protected long duration = 0;

    protected boolean stopping = false;
    /**
     * addCallback skips an instance already in the list, so each callback hears an event once.
     */
    protected List<LiveCallback> callbacks = new ArrayList<>();
    protected Set<NetworkStatusListener> statusListeners = new HashSet<>();

    public final void startLive(final Activity activity) {
        Logger.info(TAG, "startLive:" + state);
        if (state != State.STOPPED) {
            return;
        }
        // PREPARED is set before the prompts, so a stopLive during them moves the state to STOPPED
        // and onPermissionGranted then stops instead of fetching.
        setState(State.PREPARED);
        requestPermissions(activity);
    }

    private void requestPermissions(final Activity activity) {
        resetNotification();

        final Context appContext = activity.getApplicationContext();
        AudioRecordPermission.requestAudio(LivePermissions.AUDIO_PERMISSIONS, activity,
                new AudioRecordPermission.AudioRecordCallback() {
                    @Override
                    public void onSuccess() {
                        checkPermission(appContext);
                    }

                    @Override
                    public void onError(int code) {
                        // Audio errors do not abort the start. Codes 2 and 1 only show a toast,
                        // and any code still goes on to the screen-capture request.
                        if (code == 2) {
                            String permission = appContext.getString(R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
                            ToastUtils.showLong(appContext.getString(R.string.Base_Widget_AppCompat_TextView_SpinnerItem, permission));
                        } else if (code == 1) {
                            ToastUtils.showLong(R.string.Base_Widget_AppCompat_ActionBar_Solid);
                        }
                        checkPermission(appContext);
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the audio prompt aborts the whole start without asking for
                        // screen capture.
                        onLackPermission();
                    }

                }, "live_audio");
    }

    private void checkPermission(final Context appContext) {
        ScreenRecordPermission.requestPermission(appContext, new ScreenRecordPermission.ProjectionCallback() {
            @Override
            public void onProjectionReady(ScreenRecordPermission.ProjectionHolder holder) {
                // A null projection means screen capture was refused, so the audio permission is
                // released and the start is cancelled.
                boolean success = holder.projection != null;
                if (!success) {
                    AudioRecordPermission.release();
                    onLackPermission();
                } else {
                    onPermissionGranted();
                }
            }
        });
    }

    public void setListener(PrepareListener listener) {
        this.listener = listener;
    }

    private void resetNotification() {
        hideLiveNotification();
    }

    public void onLackPermission() {
        Logger.info(TAG, "onLackPermission");
        // The listener hears onCanceled before stopLive, which from PREPARED or FETCHING sets
        // STOPPED and dismisses float window 110.
        ThreadUtils.post(() -> {
            if (listener != null) {
                listener.onCanceled();
            }
            stopLive();
        });
    }

    public void onPermissionGranted() {
        // onPrepared fires before the state check, so a listener hears it even when the session is
        // then stopped.
        showLiveNotification();
        if (listener != null) {
            listener.onPrepared();
        }

        if (state == State.PREPARED) {
            setState(State.FETCHING);
            fetchLiveInfo();
        } else {
            stopLive();
        }
    }

    private void hideLiveNotification() {
        GlobalFloatWindowManager.dismiss(110);
    }

    private void showLiveNotification() {
        GlobalFloatWindowManager.show(DuRecorderApplication.getAppContext(), 110, null);
    }

    protected abstract void fetchLiveInfo();

    /**
     * Called by subclasses when fetchLiveInfo succeeds, with the address to publish to.
     */
    public void onFetchSuccess(String url) {
        Logger.info(TAG, "startFetchLiveInfo onSuccess");
        prepareToStream(url);
    }

    public void onFetchFailed() {
        Logger.info(TAG, "startFetchLiveInfo onFail");
        stopLive();
    }

    protected void prepareToStream(final String url) {
        Logger.info(TAG, "prepareToStreaming:" + state);
        // The state is checked now and again inside the posted task, because a stopLive can run
        // between the two. The second check just returns, since stopLive has already cleaned up.
        if (state != State.FETCHING) {
            stopLive();
            return;
        }

        LiveReport.reportLiveStateBeforePublishing(getLiveId());

        ThreadUtils.post(() -> {
            if (state != State.FETCHING) {
                return;
            }
            publishStream(d_2.a(url));
            sendLiveStartBroadcast();
        });
    }

    protected void publishStream(final d_2 url) {
        Logger.info(TAG, "publishingStream");
        // LIVING is set before the publisher exists, and startTime starts the clock that
        // updateDuration later reads.
        setState(State.LIVING);

        startTime = SystemClock.elapsedRealtime();
        publisher = new LivePublisher();
        EncoderConfig config = createStreamConfig();
        boolean mute = shouldRecordAudio();
        publisher.setAudioMuted(mute);
        publisher.setConfig(config);
        // This object receives every publisher event, which is how onError, onFinished and the
        // others below are reached.
        publisher.setListener(this);

        d_2 newUrl;
        // When the whitebox publish-error switch is enabled, a fixed address replaces the fetched
        // one.
        if (WhiteboxPreferences.isEnabled(DuRecorderApplication.getAppContext(),
                WhiteboxEventKeys.publishErrorEvent)) {
            newUrl = d_2.a("rtmp://abc/xyz");
        } else {
            newUrl = url;
        }
        publisher.start(newUrl);
    }

    protected final void onLiveStarted() {
        stopping = true;
        for (LiveCallback callback : callbacks) {
            callback.onStart();
        }

        Context ctx = DuRecorderApplication.getAppContext();
        // Float window 2 is hidden and window 16 shown while live. clearNotifications undoes both
        // when the session finishes.
        GlobalFloatWindowManager.hide(2);

        GlobalFloatWindowManager.show(ctx, 16, null);
    }

    @Override
    public void onNetworkQuality(NetworkQuality quality, String msg) {
        for (NetworkStatusListener listener : statusListeners) {
            listener.onNetworkQuality(quality, msg);
        }
    }

    protected void finishLive() {
        // The duration is settled first, so the time is taken before any teardown work runs.
        updateDuration();
        clearNotifications();
        hideLiveUi();
        sendLiveStopBroadcast();
    }

    private void updateDuration() {
        long now = SystemClock.elapsedRealtime();
        if (pauseTime > 0) {
            pausedTotal += Math.max(now - pauseTime, 0);
            pauseTime = 0;
        }
        // For example, start at 10000, a pause from 20000 to 25000 (pausedTotal 5000) and a finish
        // at 40000 give 25000. If still paused at the finish, the open gap is added first.
        duration = Math.max(now - startTime - pausedTotal, 0);
    }

    @Override
    public void onFrameSent(LivePublisher publisher, int i, long frame) {
        Logger.info(TAG, "onPublishStop");
        // The state is set to STOPPED and finishLive runs on the posted task. The publisher itself
        // is neither stopped nor cleared here.
        ThreadUtils.post(() -> {
            setState(State.STOPPED);
            finishLive();
        });
    }

    @Override
    public void onError(LivePublisher publisher, boolean isServerError, String code, Exception e) {
        Logger.info(TAG, "onPublishEncodeError:" + isServerError);
        String liveId = getLiveId();
        // A report needs both a code and a live id. The default getLiveId returns "unknown", so
        // only the code decides unless a subclass overrides it.
        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(liveId)) {
            LiveReport.reportLiveState(liveId, code);
        }
        ThreadUtils.post(() -> {
            for (LiveCallback callback : callbacks) {
                callback.onEncodeError(e);
            }

            // Callbacks hear every error, but the teardown below runs only while a publisher is
            // still held. This keeps it to once per publisher even if onFinished also arrives.
            if (LiveStreamer.this.publisher == null) {
                return;
            }
            // The listener is detached before stop, so this publisher sends no further events to
            // this object.
            LiveStreamer.this.publisher.setListener(null);
            LiveStreamer.this.publisher.stop();
            LiveStreamer.this.publisher = null;

            setState(State.STOPPED);
            ToastUtils.showLong(com.dorvito.capturefree.recorder.R.string.durec_live_stream_encode_error);
            finishLive();
        });
    }

    @Override
    public void onReconnecting() {
        notifyStreamConnected();
    }

    @Override
    public void onFinished(LivePublisher publisher, boolean isServerError, String code, Exception e) {
        String liveId = getLiveId();
        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(liveId)) {
            LiveReport.reportLiveState(liveId, code);
        }

        ThreadUtils.post(() -> {
            for (LiveCallback callback : callbacks) {
                callback.onFinish(code);
            }

            // Same once-only teardown as onError, with the onStreamRetry hook run before
            // finishLive.
            if (LiveStreamer.this.publisher == null) {
                return;
            }
            LiveStreamer.this.publisher.setListener(null);
            LiveStreamer.this.publisher.stop();
            LiveStreamer.this.publisher = null;

            setState(State.STOPPED);
            onStreamRetry();
            finishLive();
        });
    }

    /**
     * Hook for subclasses, run after a finished publisher is stopped and cleared but before
     * finishLive.
     */
    protected void onStreamRetry() {
    }

    /**
     * Reports a live interrupt for the current id and is reached from onReconnecting.
     */
    private void notifyStreamConnected() {
        String liveId = getLiveId();
        if (!TextUtils.isEmpty(liveId)) {
            LiveReport.reportLiveInterrupt(liveId);
        }
    }

    @Override
    public void onReconnectAttempt() {
        notifyReconnecting();
    }

    private void notifyReconnecting() {
        String liveId = getLiveId();
        if (!TextUtils.isEmpty(liveId)) {
            LiveReport.reportLiveReconnectStart(liveId);
        }
    }

    /**
     * Subclasses override this to tag reports. Returning an empty string suppresses every report
     * that checks it.
     */
    protected String getLiveId() {
        return "unknown";
    }

    @Override
    public void onPublishDuration(long duration) {
        notifyBytesSent();
        reportBytes(duration);
    }

    private void notifyBytesSent() {
        String liveId = getLiveId();
        if (!TextUtils.isEmpty(liveId)) {
            LiveReport.reportLiveReconnectSuccess(liveId);
        }
    }

    private void reportBytes(long duration) {
        String liveId = getLiveId();
        if (!TextUtils.isEmpty(liveId)) {
            LiveReport.reportLiveReconnectSuccessDuration(liveId, duration);
        }
    }

    @Override
    public void onStarted() {
    }

    public void addCallback(LiveCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(LiveCallback callback) {
        if (callbacks == null) {
            return;
        }
        callbacks.remove(callback);
    }

    public void addStatusListener(NetworkStatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(NetworkStatusListener listener) {
        statusListeners.remove(listener);
    }

    protected void onPauseHook() {
    }

    public void pauseLive() {
        // Only a LIVING session can pause. pauseTime marks the start of the gap that is excluded
        // from the duration.
        if (state != State.LIVING) {
            return;
        }

        setState(State.PAUSED);
        pauseTime = SystemClock.elapsedRealtime();
        onPauseHook();
        if (publisher != null) {
            publisher.pause();
        }
    }

    public void resumeLive() {
        if (state != State.PAUSED) {
            return;
        }

        // Math.max keeps a negative clock difference from shrinking pausedTotal.
        if (pauseTime > 0) {
            pausedTotal += Math.max(SystemClock.elapsedRealtime() - pauseTime, 0);
            pauseTime = 0;
        }
        setState(State.LIVING);
        if (publisher != null) {
            publisher.resume();
        }
    }

    public final void stopLive() {
        // From PREPARED or FETCHING the session ends at once, with the onFetchCancelled hook run
        // first for FETCHING. From LIVING or PAUSED, stopPublisher runs. STOPPED does nothing.
        if (state == State.PREPARED) {
            setState(State.STOPPED);
            hideLiveNotification();
        } else if (state == State.FETCHING) {
            onFetchCancelled();
            setState(State.STOPPED);
            hideLiveNotification();
        } else if (state == State.LIVING || state == State.PAUSED) {
            // When a publisher exists this path does not change the state. STOPPED then comes from
            // onFrameSent, onError or onFinished.
            stopPublisher();
        }
    }

    protected void onFetchCancelled() {
    }

    public boolean isLive() {
        // A paused session still counts as live.
        return state == State.LIVING || state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    protected void setState(State state) {
        Logger.info(TAG, "setLiveState:" + state);
        State oldState = this.state;
        this.state = state;

        // liveActive is rewritten on every call, even a repeated state. LiveStateHolder hears only
        // real changes.
        if (state == State.STOPPED) {
            AppConfig.liveActive = false;
        } else {
            AppConfig.liveActive = true;
        }

        if (oldState == state) {
            return;
        }

        LiveStateHolder.setState(state);
    }

    protected abstract boolean shouldRecordAudio();

    /**
     * Without a publisher there is nothing to wait for, so STOPPED is set directly.
     */
    protected void stopPublisher() {
        if (publisher != null) {
            publisher.stop();
            publisher = null;
        } else {
            setState(State.STOPPED);
        }
    }

    /**
     * Subclasses override this to change the encoder settings. The default is the 360p preset.
     */
    protected EncoderConfig createStreamConfig() {
        return EncoderConfig.preset360p();
    }

    protected void clearNotifications() {
        Context ctx = DuRecorderApplication.getAppContext();

        // Restores window 2 and dismisses window 16, reversing onLiveStarted.
        GlobalFloatWindowManager.show(ctx, 2, new Bundle());

        GlobalFloatWindowManager.dismiss(16);

        // The panel controller may be null, in which case the panel steps are skipped.
        LivePanelController panel = LiveController.getUiController();
        if (panel != null) {
            panel.pausePanels(ctx);
            panel.hideStats(ctx);
        }
    }

    protected void hideLiveUi() {
        Context ctx = DuRecorderApplication.getAppContext();
        LiveController.stop(ctx);
    }

    public void setMuted(boolean mute) {
        if (publisher != null) {
            publisher.setAudioMuted(mute);
        }
    }

    protected void sendLiveStartBroadcast() {
        // Receivers on the local broadcast action tell start from stop by the isLiveStart extra:
        // true here and false in sendLiveStopBroadcast.
        Intent intent = new Intent("com.dorvito.rec.living");
        intent.putExtra("isLiveStart", true);
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);
    }

    protected void sendLiveStopBroadcast() {
        Intent intent = new Intent("com.dorvito.rec.living");
        intent.putExtra("isLiveStart", false);
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);
    }

    @Override
    public void onReconnected() {
        ListenerHelper.attachListener(this);
    }

    @Override
    public void onEncoderStarted(LivePublisher publisher) {
        ListenerHelper.attachListenerTo(this, publisher);
    }

    /**
     * Normal order is PREPARED, FETCHING, LIVING, with LIVING and PAUSED alternating, then
     * STOPPED. stopLive can jump to STOPPED from any earlier state.
     */
    public enum State {
        PREPARED,
        FETCHING,
        LIVING,
        PAUSED,
        STOPPED
    }

    /**
     * onStart comes from onLiveStarted, onEncodeError from onError and onFinish from onFinished
     * with the publisher's code.
     */
    public interface LiveCallback {
        void onStart();

        void onEncodeError(Exception e);

        void onFinish(String code);
    }

    /**
     * onPrepared follows granted permissions, and onCanceled follows a refused or cancelled
     * permission request.
     */
    public interface PrepareListener {
        void onPrepared();

        void onCanceled();
    }

    public interface NetworkStatusListener {
        void onNetworkQuality(NetworkQuality quality, String msg);
    }
}
