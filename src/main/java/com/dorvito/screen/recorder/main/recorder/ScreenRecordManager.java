/*
 * Singleton that runs one screen recording from request to finish and reports its progress.
 * startRecord begins an asynchronous chain: a storage permission and environment check (free
 * space, one retry on other storage, battery), then the audio and screen-capture permission
 * requests, then configuring the RecordHandler from MediaProfiles and adding watermark overlays.
 * Capture then starts on a background thread after a countdown or a fixed delay. The handler calls
 * back through the status and time callbacks, which move the integer state and notify the
 * registered listeners. While recording, battery, screen and phone broadcasts, a storage watch
 * thread and a shake sensor can pause or stop the recording with a reason code. When the last
 * state listener is removed, everything is released and the singleton is cleared.
 */
package com.dorvito.screen.recorder.main.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.andpermission.Permissions;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.base.storage.StorageVolumes;
import com.dorvito.capturefree.recorder.module.permission.PermissionRequester;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.advertisement.AdMediatorRegistry;
import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.main.debug.OnePlusDebug;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.misc.ScreenStateHelper;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.prompt.CountdownView;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.prompt.LowBatteryDialog;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.prompt.NoSpaceDialog;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.prompt.ShakeDialog;
import com.dorvito.screen.recorder.main.recorder.permission.AudioRecordPermission;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.main.recorder.permission.PermissionDialogs;
import com.dorvito.screen.recorder.main.recorder.permission.ScreenRecordPermission;
import com.dorvito.screen.recorder.main.recorder.permission.TransparentActivity;
import com.dorvito.screen.recorder.main.recorder.watermark.ImageWatermark;
import com.dorvito.screen.recorder.main.recorder.watermark.WatermarkPrefs;
import com.dorvito.screen.recorder.main.recorder.sensor.SensorKeyManager;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.ImageItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.TextItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextRenderer;
import com.dorvito.screen.recorder.media.MediaProfiles;
import com.dorvito.screen.recorder.media.RecordHandler;
import com.dorvito.screen.recorder.media.metadata.MediaMetadataWriter;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.overlay.item.source.BitmapSource;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.ui.FloatingWindow;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.SystemSettings;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The manager is both the handler's status listener and its time listener; createMediaRecorder
 * registers this instance for both.
 */
public class ScreenRecordManager implements RecordHandler.RecordStatusListener, RecordHandler.RecordTimeListener {
    /**
     * Polling interval of StorageWatchThread, so a recording keeps running for up to about 5 s
     * after free space falls below the hasEnoughSpace threshold.
     */
    private static final long STORAGE_WATCH_INTERVAL = 5000; //5s
    /**
     * Volatile for the double-checked locking in getInstance; release sets it back to null so the
     * next getInstance builds a fresh manager.
     */
    private static volatile ScreenRecordManager instance;
    private final Context context;
    private BroadcastReceiver screenStateReceiver;
    /**
     * Created lazily by createMediaRecorder and nulled by release; reads and writes happen inside
     * synchronized methods or blocks on this instance.
     */
    private RecordHandler mediaRecorder;
    /**
     * Last code given to stopRecordWithReason and handed to listeners in onFinished: 0 user or
     * release, 2 low storage, 5 screen off, 7 low battery, 8 shake, 9 shake within the first
     * second.
     */
    private int stopReason = 0;
    // Copy-on-write: a listener may remove itself while it is being told (the record notification does).
    private final Set<RecordStateListener> stateListeners = new CopyOnWriteArraySet<RecordStateListener>();
    /**
     * Starts at 1 (idle); only setState changes it.
     */
    private int state = 1;
    /**
     * Iterated on the UI thread by the task that onTime posts.
     */
    private Set<TimeListener> timeListeners = new HashSet<TimeListener>();
    /**
     * Last time value that crossed a whole-second boundary, not the latest tick; reset to 0 by
     * cleanupRecording and read by the shake handler.
     */
    private long recordedTime = 0;
    /**
     * Written only when checkRecordEnvironment returns SUPPORT; read by configureMediaRecorder and
     * on each pass of the storage watcher.
     */
    private String outputPath;
    /**
     * Passed to PermissionRequester with the storage permission request.
     */
    private String savePath;
    private String source;
    /**
     * Last known display rotation; starts at 0 and changes only in handleRotation.
     */
    private int rotation;
    private Display display;
    private RecordHandler.RecordCallbackMarker frameCallback = new RecordHandler.RecordCallbackMarker() {
        int w = -1;
        int h = -1;
    };
    /**
     * Touch-display value the recording wants, read from MediaProfiles in configureMediaRecorder.
     */
    private boolean showTouches;
    /**
     * The system's show_touches value captured just before the recording overwrote it.
     */
    private boolean savedShowTouches;
    /**
     * Set once savedShowTouches holds a value to restore; cleanupRecording clears it after
     * restoring, so a second cleanup leaves the setting alone.
     */
    private boolean showTouchesSaved;
    private FpsFloatWindow fpsWindow;
    /**
     * Registered in the constructor and unregistered only in release, so battery levels are
     * tracked for the manager's whole lifetime, recording or not.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                onBatteryChanged(level, scale);
            }
        }
    };
    /**
     * Percentage, or -1 until the first valid broadcast; -1 counts as enough battery.
     */
    private int batteryLevel = -1;
    /**
     * Set while a call is ringing during recording, so only the IDLE state that follows a ring
     * reopens the menu.
     */
    private boolean ringing = false;
    /**
     * Whether the ad watermark overlay was added to this recording; passed to saveVideo when the
     * file is finished.
     */
    private boolean adShown;
    private boolean countingDown;
    /**
     * One watcher per recording start; cleanupRecording and stopCapture ask it to end.
     */
    private StorageWatchThread storageWatchThread;
    /**
     * Encode level copied from MediaProfiles; used for the ROM-specific start step, audio gating
     * and the file metadata.
     */
    private int recordMode;

    /**
     * Records whether the handler reported isActive() when the screen went off; onScreenOn resumes
     * only when that was false.
     */
    private boolean wasPaused = false;

    /**
     * Keeps only the application context so the singleton holds no activity. It registers the
     * battery receiver at once so a level may already be known by the first environment check.
     */
    private ScreenRecordManager(Context context) {
        this.context = context.getApplicationContext();
        registerBatteryReceiver();
    }

    public void addStateListener(RecordStateListener listener) {
        synchronized (stateListeners) {
            stateListeners.add(listener);
        }
    }

    /**
     * Removing the last listener releases the handler, receivers and projection and clears the
     * singleton; callers must then go through getInstance for a new manager.
     */
    public void removeStateListener(RecordStateListener listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
            if (stateListeners.size() <= 0) {
                release();
            }
        }
    }

    /**
     * Tags the finished video with the record mode and the file's last-modified time; a write
     * failure is only printed, so the saved video is kept either way.
     */
    private void writeFileMetadata(final String path) {

        final File file = new File(path);
        MediaMetadataWriter metadata = new MediaMetadataWriter();
        metadata.setRecordMode(recordMode);
        metadata.setModifiedTime(file.lastModified());
        try {
            MediaMetadataWriter.write(file, metadata, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // States: 1 idle, 2 preparing, 3 countdown, 4 starting, 5 recording, 6 paused
    private synchronized void setState(int state) {
        this.state = state;
        // Countdown, starting, recording and paused (3 to 6) count as recording for AppConfig;
        // idle and preparing do not.
        AppConfig.recording = state == 3 || state == 4
                || state == 5 || state == 6;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Synchronized like getState; the monitor is reentrant, so the nested call does not block.
     */
    private synchronized boolean isInState(int state) {
        return getState() == state;
    }

    @Override
    public void onStarted() {
        setState(5);

        synchronized (stateListeners) {
            for (RecordStateListener listener : stateListeners) {
                listener.onRecordPaused();
            }
        }
        if (fpsWindow != null && AppPreferences.getInstance(context).isSfdwShown()) {
            fpsWindow.setFpsVisible(true);
        }

        AppPreferences.getInstance(context).setIrsEnabled(true);
        registerShakeStop();
    }

    @Override
    public void onFinished(String path, long duration, Exception e) {
        cleanupRecording();
        if (e != null) {
            RecordReporter.reportRecordError(e);
        }
        // TextUtils.isEmpty treats both null and "" as no file, so nothing is saved then.
        if (!TextUtils.isEmpty(path)) {
            RecordingUtils.saveVideo(context, path, adShown, false);
            writeFileMetadata(path);
            OnePlusDebug.analyzeVideo(path, "recordStop");
        }
        synchronized (stateListeners) {
            for (RecordStateListener listener : stateListeners) {
                listener.onRecordFinished(stopReason, path, duration, e);
            }
        }
    }

    @Override
    public void onPaused() {
        setState(6);

        synchronized (stateListeners) {
            for (RecordStateListener listener : stateListeners) {
                listener.onRecordResumed();
            }
        }
    }

    @Override
    public void onResumed() {
        setState(5);

        synchronized (stateListeners) {
            for (RecordStateListener listener : stateListeners) {
                listener.onRecordInterrupted();
            }
        }
    }

    @Override
    public void onStopped() {
        cleanupRecording();
        synchronized (stateListeners) {
            for (RecordStateListener listener : stateListeners) {
                listener.onRecordError();
            }
        }
    }

    /**
     * Public entry that moves to state 2 before the asynchronous storage check, so startRecord
     * rejects repeated taps during the check.
     */
    public void beginPreparing() {
        setState(2);

        synchronized (stateListeners) {
            for (RecordStateListener listener : stateListeners) {
                listener.onRecordStopping();
            }
        }
    }

    // Codes: 0 granted, 1 audio unavailable, 2 no screen permission
    public void handleProjectionResult(int code) {
        // Any non-zero code returns to idle and reports its reason. For example, cancelling the
        // audio request calls this with 1: the state becomes 1, SUCCESS_BUT_AUDIO_UNAVAILABLE is
        // reported, and no recording starts.
        if (code != 0) {
            setState(1);
            if (code == 2) {
                RecordReporter.reportStartFailure("NO_SCREEN_PERMISSION");
            } else if (code == 1) {
                RecordReporter.reportStartFailure("SUCCESS_BUT_AUDIO_UNAVAILABLE");
            } else {
                RecordReporter.reportStartFailure("UNKNOWN");
            }
        }
        // Listeners hear every code, including failures.
        synchronized (stateListeners) {
            for (RecordStateListener listener : stateListeners) {
                listener.onProjectionResult(code);
            }
        }
        // Configuration and overlays are set up before the start step, so the output path, size
        // and watermarks are in place when the worker thread calls startRecord.
        if (code == 0) {
            prepareRecording();
            startRecordWithDelay();
        }
    }

    /**
     * Shared teardown for finish, stop, release and a start with no handler. Time resets, the
     * receiver and sensor are unregistered, and the saved show_touches value is restored once. The
     * watcher only gets a flag and ends after its current sleep. The state always ends at 1.
     */
    private void cleanupRecording() {
        recordedTime = 0;
        unregisterScreenReceiver();
        if (fpsWindow != null) {
            fpsWindow.setFpsVisible(false);
        }
        AppPreferences.getInstance(context).setIrsEnabled(false);
        if (showTouchesSaved) {
            SystemSettings.putInt(context, "show_touches", savedShowTouches ? 1 : 0);
            showTouchesSaved = false;
        }
        if (null != storageWatchThread) {
            storageWatchThread.stopWatching();
        }
        unregisterShakeStop();
        setState(1);
    }

    public void addTimeListener(TimeListener listener) {
        timeListeners.add(listener);
    }

    public void removeTimeListener(TimeListener listener) {
        timeListeners.remove(listener);
    }

    public long getRecordedTime() {
        return recordedTime;
    }

    @Override
    public void onTime(final long time) {
        // Fires only in state 5 and only when the whole-second part changes. With recordedTime
        // 1999, a time of 2003 gives 1 vs 2 and notifies; a later 2500 gives 2 vs 2 and is
        // skipped. recordedTime stays 0 until the first tick at or past 1000 ms.
        if (isInState(5) && recordedTime / 1000 != time / 1000) {
            ThreadUtils.postOnUiThread(() -> {
                for (TimeListener listener : timeListeners) {
                    listener.onTimeChanged(time);
                }
            });
            // Updated on the calling thread at once, while listeners get the captured time later
            // on the UI thread.
            recordedTime = time;
        }
    }

    /**
     * Double-checked locking; the context matters only on the call that creates the instance.
     */
    public static ScreenRecordManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenRecordManager.class) {
                if (instance == null) {
                    instance = new ScreenRecordManager(context);
                }
            }
        }
        return instance;
    }

    public void setSavePath(String path) {
        savePath = path;
    }

    /**
     * Checks run in a fixed order: path, space, one retry on other storage, then battery. Only the
     * SUPPORT result stores the path in the field. A second space failure after switching storage
     * gives NO_SPACE.
     */
    private RecordCheckResult checkRecordEnvironment() {
        String outputPath = RecordingUtils.newVideoPath();
        if (TextUtils.isEmpty(outputPath)) {
            return RecordCheckResult.STORAGE_ERROR;
        }
        if (!hasEnoughSpace(outputPath)) {
            // Only storage mode 1 allows the retry; any other mode fails at once with NO_SPACE.
            if (isSdCardAvailable()) {
                switchToInternalStorage();
                RecordReporter.reportLocationChanged("record");
                outputPath = RecordingUtils.newVideoPath();
                if (TextUtils.isEmpty(outputPath)) {
                    return RecordCheckResult.STORAGE_ERROR;
                }
                if (!hasEnoughSpace(outputPath)) {
                    return RecordCheckResult.NO_SPACE;
                }
            } else {
                return RecordCheckResult.NO_SPACE;
            }
        }
        if (!hasEnoughBattery()) {
            return RecordCheckResult.LOW_ELECTRICITY;
        }
        this.outputPath = outputPath;
        return RecordCheckResult.SUPPORT;
    }

    private boolean isSdCardAvailable() {
        return RecordingPaths.getStorageMode() == 1;
    }

    enum RecordCheckResult {
        NO_SDCARD, NO_SPACE, LOW_ELECTRICITY, STORAGE_ERROR, SUPPORT
    }

    /**
     * Writes 0 through setAdRefreshLevel and broadcasts SAVE_LOCATION_CHANGED locally; the caller
     * then asks newVideoPath again for a path.
     */
    private void switchToInternalStorage() {
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.setAdRefreshLevel(0);

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.dorvito.screen.recorder.action.SAVE_LOCATION_CHANGED"));
    }

    private void showNoSpaceDialog() {
        new NoSpaceDialog(context).show();
    }

    private void showLowPowerDialog() {
        new LowBatteryDialog(context, R.string.durec_low_power_record_prompt)
                .setTitle("低电量提示").show();
    }

    /**
     * The countdown view calls onCountdownFinished when it ends. The state becomes 3 before
     * listeners are told, so they already see the countdown state.
     */
    private void startCountdown(int duration) {
        countingDown = true;
        CountdownView countdownView = new CountdownView(context);
        countdownView.setListener(this::onCountdownFinished);
        countdownView.start(duration);

        setState(3);
        synchronized (stateListeners) {
            for (RecordStateListener listener : stateListeners) {
                listener.onCountdownStart();
            }
        }
    }

    private void onCountdownFinished() {
        countingDown = false;
        // After a countdown the worker waits only 100 ms, compared with 350 ms when there is no
        // countdown.
        startRecordImpl(100);
    }

    private void notifyRecordStarting() {
        synchronized (stateListeners) {
            for (RecordStateListener listener : stateListeners) {
                listener.onRecordStarting();
            }
        }
    }

    /**
     * State 4 and the listener notification come first, on the calling thread. The screen receiver
     * is registered before capture so screen-off during start is seen. The slow steps (sleep,
     * settings write, starting the handler) run on a new thread.
     */
    private void startRecordImpl(final int delay) {
        Logger.log("DuRecordService", "startRecordImpl......");
        setState(4);
        notifyRecordStarting();
        registerScreenReceiver();
        if (AdNoop.canShowAd(context, AdPlacement.RECORD_RESULT_NATIVE_AD)) {
            AdMediatorRegistry.getAdMediator(context, AdPlacement.RECORD_RESULT_NATIVE_AD).showAd(false);
        }
        new Thread("Record Service") {
            public void run() {
                try {
                    // An interrupted sleep is only printed; the start goes ahead anyway.
                    sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Saves the user's value before overwriting it, so cleanupRecording and
                // stopCapture can put it back.
                savedShowTouches = SystemSettings.getInt(context, "show_touches", 0) != 0;
                showTouchesSaved = true;
                SystemSettings.putInt(context, "show_touches", showTouches ? 1 : 0);

                // For encode level 1 on ROMs matched by DeviceRomUtils, a transparent activity is
                // launched after 800 ms.
                if (recordMode == 1) {
                    if (DeviceRomUtils.isFlyme() || DeviceRomUtils.isHuawei() || DeviceRomUtils.isOppo()) {
                        TransparentActivity.startWithDelay(context, null, 800);
                    }
                }

                // The watcher starts before the handler, so it also runs, and is stopped by
                // cleanup, when the handler turns out to be gone.
                StorageWatchThread watchThread = new StorageWatchThread();
                watchThread.start();
                storageWatchThread = watchThread;
                synchronized (ScreenRecordManager.this) {
                    // The handler may have been released while the worker slept; then the state
                    // goes straight back to idle.
                    if (mediaRecorder != null) {
                        mediaRecorder.startRecord(ScreenRecordPermission.refreshProjection(context).projection, AudioRecordPermission.getRecorder());
                        // Screen already off at start means no SCREEN_OFF broadcast will come, so
                        // the screen-off rule is applied directly.
                        if (!ScreenStateHelper.isScreenOn(context)) {
                            onScreenOff();
                        }
                    } else {
                        cleanupRecording();
                    }
                }
            }
        }.start();
    }

    /**
     * Hands the item to the handler through addAudioSource; does nothing when no handler exists.
     */
    public synchronized void addOverlay(TimelineItem item) {
        if (mediaRecorder != null) {
            mediaRecorder.addAudioSource(item);
        }
    }

    /**
     * Clears all items previously added through addOverlay, so watermarks from an earlier
     * recording do not pile up.
     */
    public synchronized void refreshOverlays() {
        if (null != mediaRecorder) {
            mediaRecorder.clearAudioSources();
        }
    }

    /**
     * Rebuilds overlays for each recording. Image watermarks pass their file path. Text watermarks
     * render a bitmap only when the source's render is called. Each item's position and size come
     * from the ratios stored for the current orientation.
     */
    private void applyWatermarks() {
        refreshOverlays();
        List<WatermarkItem> watermarks = WatermarkPrefs.getInstance(context).getRightWatermarks();
        if (watermarks.size() > 0) {
            for (final WatermarkItem watermark : watermarks) {
                TimelineItem item;
                if (watermark instanceof ImageItemInfo) {
                    item = new TimelineItem<String>();
                    item.source = ((ImageItemInfo) watermark).path;
                } else {
                    item = new TimelineItem<BitmapSource>();
                    final TextItemInfo textItem = (TextItemInfo) watermark;
                    item.source = new BitmapSource() {
                        @Override
                        public Bitmap render(Size size) {
                            WatermarkTextRenderer render = new WatermarkTextRenderer(context, textItem);
                            Bitmap bitmap = Bitmap.createBitmap(render.getWidth(), render.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            render.draw(canvas);
                            return bitmap;
                        }
                    };
                }
                item.selected = true;
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    item.centerX = watermark.portraitX;
                    item.centerY = watermark.portraitY;
                    item.width = watermark.widthRatio;
                    item.height = watermark.heightRatio;
                } else {
                    item.centerX = watermark.landscapeX;
                    item.centerY = watermark.landscapeY;
                    int height = DeviceRomUtils.getScreenHeight(context);
                    int width = DeviceRomUtils.getScreenWidth(context);
                    int shortSide = Math.min(height, width);
                    int longSide = Math.max(height, width);
                    item.width = watermark.widthRatio * shortSide / (float) longSide;
                    item.height = watermark.heightRatio * longSide / (float) shortSide;
                }
                addOverlay(item);
            }
        }
        // The ad watermark needs the video size. When the handler is gone this returns early with
        // adShown false, after the user watermarks were already skipped by addOverlay.
        if (AdNoop.isAdEnabled()) {
            Size videoSize;
            synchronized (ScreenRecordManager.this) {
                if (mediaRecorder == null) {
                    adShown = false;
                    return;
                } else {
                    videoSize = mediaRecorder.getSize();
                }
            }
            int longSide = videoSize.getHeight();
            // The ratio passed is width over height; a 720×1280 video gives 0.5625.
            ImageWatermark watermark = new ImageWatermark(1f * videoSize.getWidth() / longSide);
            addOverlay(watermark);
            adShown = true;
        } else {
            adShown = false;
        }

    }

    /**
     * True for encode level 0 on any API, and for every level on API 24 or later; gates pausing on
     * screen off and on calls.
     */
    public boolean isAudioAllowed() {
        return recordMode == 0 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** Where the next recording is started from (e.g. "window_record"), for the log. */
    public synchronized void setSource(String source) {
        this.source = source;
    }

    /**
     * Returns silently when the handler is already recording or the state is not idle. Otherwise
     * the chain runs from here through storage, environment, audio permission and projection to
     * handleProjectionResult, each step in a callback.
     */
    public synchronized void startRecord() {
        Logger.log("DuRecordService", "startRecord from " + source + ", thread = " + Thread.currentThread());
        createMediaRecorder();
        if (mediaRecorder.isRecording()) {
            return;
        }
        if (!isInState(1)) {
            Logger.log("DuRecordService", "startRecord state error, need state = 1"
                    + ", error state = " + state);
            return;
        }
        beginPreparing();
        startAfterStorageCheck();
    }

    private void startAfterStorageCheck() {
        checkStorageThen(this::requestAudioPermissionAndStart);
    }

    /**
     * Asynchronous: the runnable runs only after permission is granted and every environment check
     * passes. Every failure shows its prompt where one exists, returns to idle and reports the
     * result's enum name.
     */
    private void checkStorageThen(final Runnable runnable) {
        PermissionRequester.request(context, (granted) -> {
            if (granted) {
                RecordCheckResult result = checkRecordEnvironment();
                if (result == RecordCheckResult.SUPPORT) {
                    if (runnable != null) {
                        runnable.run();
                    }
                    return;
                }
                switch (result) {
                    case NO_SDCARD:
                    case STORAGE_ERROR:
                        ToastUtils.showLong(context, appstacks.message.R.string.Widget_MaterialComponents_Chip_Action);
                        break;
                    case NO_SPACE:
                        showNoSpaceDialog();
                        break;

                    case LOW_ELECTRICITY:
                        showLowPowerDialog();
                        break;
                }
                setState(1);
                RecordReporter.reportStartFailure(result.toString());
            } else {
                setState(1);
                RecordReporter.reportStartFailure("NO_STORAGE_PERMISSION");
            }
        }, savePath, Permissions.Group.STORAGE);
    }

    /**
     * The handler is built once and reused until release nulls it.
     */
    private void createMediaRecorder() {
        if (mediaRecorder == null) {
            mediaRecorder = new RecordHandler(context);
            mediaRecorder.setRepairListener(this);
            mediaRecorder.setTimeListener(this);
        }
    }

    private void prepareRecording() {
        configureMediaRecorder();
        applyWatermarks();
    }

    public synchronized void stopRecord() {
        Logger.log("DuRecordService", "stopRecord");
        stopRecordWithReason(0);
    }

    /**
     * The reason is stored before the stop is posted, so onFinished reports it. When the handler
     * is not recording, only stopReason changes.
     */
    private synchronized void stopRecordWithReason(int reason) {
        Logger.log("DuRecordService", "stopRecord reason:" + reason);
        stopReason = reason;
        if (mediaRecorder != null && mediaRecorder.isRecording()) {
            Logger.log("DuRecordService", "stopRecord in");
            mediaRecorder.postStop();
            Logger.log("DuRecordService", "stopRecord out");
        }
    }

    /**
     * Called by the screen-off and ringing handlers; does nothing when no handler exists.
     */
    public synchronized void pauseRecording() {
        if (mediaRecorder != null && !mediaRecorder.isActive()) {
            mediaRecorder.postResume();
        }
    }

    /**
     * Called after the screen turns back on; does nothing when no handler exists.
     */
    public synchronized void resumeRecording() {
        if (mediaRecorder != null && mediaRecorder.isActive()) {
            mediaRecorder.postStart();
        }
    }

    /**
     * Restores show_touches but leaves showTouchesSaved set, so cleanupRecording restores it again
     * later. Stops the watcher and shake sensor and posts a pause when recording. Returns true in
     * every case.
     */
    public synchronized boolean stopCapture() {
        if (showTouchesSaved) {
            SystemSettings.putInt(context, "show_touches", savedShowTouches ? 1 : 0);
        }
        if (null != storageWatchThread) {
            storageWatchThread.stopWatching();
        }

        unregisterShakeStop();

        if (mediaRecorder != null && mediaRecorder.isRecording()) {
            mediaRecorder.postPause();
        }
        return true;
    }

    public synchronized boolean isRecording() {
        return mediaRecorder != null && mediaRecorder.isRecording();
    }

    /**
     * Null unless the handler is currently recording.
     */
    public synchronized String getOutputPath() {
        return isRecording() ? outputPath : null;
    }

    /**
     * Copies every recording setting from MediaProfiles onto the handler. It caches showTouches
     * and the encode level for the worker thread and the metadata. outputPath must already be set
     * by checkRecordEnvironment; does nothing without a handler.
     */
    private synchronized void configureMediaRecorder() {
        if (mediaRecorder == null) {
            return;
        }
        Pair<Integer, Integer> res = MediaProfiles.getInstance(context).getVideoResolution();
        boolean audioON = MediaProfiles.getInstance(context).isAudioRecordEnabled();
        int bitrate = MediaProfiles.getInstance(context).getVideoBitrate();
        int fps = MediaProfiles.getInstance(context).getVideoFrameRate();
        mediaRecorder.setOutputPath(outputPath);
        mediaRecorder.setBitrate(bitrate);
        mediaRecorder.setSize(res.first, res.second);
        mediaRecorder.setFrameRate(fps);
        mediaRecorder.postMicEnabled(audioON);
        mediaRecorder.setAudioSource(MediaProfiles.getInstance(context).getAudioSampleRate());
        mediaRecorder.setMicEnabled(MediaProfiles.getInstance(context).isSrbEnabled());
        mediaRecorder.setAudioEnabled(false);
        showTouches = MediaProfiles.getInstance(context).isShowTouches();
        recordMode = MediaProfiles.getInstance(context).getEncodeLevel();
        mediaRecorder.setEncoderLevel(recordMode);
        mediaRecorder.setStartCallback(null);
        int videoOrientation = MediaProfiles.getInstance(context).getOrientationMode();
        mediaRecorder.setQualityPercent(videoOrientation);
        int orientation = context.getResources().getConfiguration().orientation;
        mediaRecorder.postEncoderLevel(orientation);
        Logger.log("DuRecordService", "configMediaRecorder w:" + res.first + " h:" + res.second
                + " br:" + bitrate + " vo:" + videoOrientation + " fr:" + fps + " audioON:" + audioON);
    }

    /**
     * Hides floating window 2, then starts projection. When audio recording is on, the audio
     * permission comes first. Errors 1 and 2 show a toast but still go on without audio. Error 0
     * asks through a dialog first, and cancelling aborts with code 1.
     */
    private void requestAudioPermissionAndStart() {
        GlobalFloatWindowManager.hide(2);
        if (MediaProfiles.getInstance(context).isAudioRecordEnabled()) {
            AudioRecordPermission.requestAudio(context, new AudioRecordPermission.AudioRecordCallback() {

                @Override
                public void onSuccess() {
                    startProjectionCapture();
                }

                @Override
                public void onError(int error) {
                    if (error == 0) {
                        showAudioPermissionDialog(context, (v) -> startProjectionCapture());
                    } else {
                        if (error == 2) {
                            String rec = context.getString(
                                    appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
                            ToastUtils.showLong(context.getString(
                                    appstacks.message.R.string.Base_Widget_AppCompat_TextView_SpinnerItem, rec));
                        } else if (error == 1) {
                            ToastUtils.showLong(appstacks.message.R.string.Base_Widget_AppCompat_ActionBar_Solid);
                        }
                        startProjectionCapture();
                    }
                }

                @Override
                public void onCancel() {
                    handleProjectionResult(1);
                }
            }, "record_audio");
        } else {
            startProjectionCapture();
        }
    }

    /**
     * The positive button goes on to projection. The last lambda reports code 1, returning to idle
     * without recording.
     */
    private void showAudioPermissionDialog(Context context, View.OnClickListener listener) {
        DialogActivity.launch(context, PermissionDialogs.createWarningDialog(context, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                listener.onClick(null);
                dialog.dismiss();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.cancel();
            }
        }, (dialog) -> handleProjectionResult(1)),
                true, true, null, "无法录音提示弹窗");
    }

    /**
     * A null projection counts as refusal: the audio recorder acquired earlier is released and
     * code 2 is reported.
     */
    private void startProjectionCapture() {
        ScreenRecordPermission.requestPermission(context, projection -> {
            boolean granted = projection.projection != null;
            if (!granted) {
                AudioRecordPermission.release();
            }
            handleProjectionResult(granted ? 0 : 2);
        });
    }

    public boolean isCountingDown() {
        return countingDown;
    }

    /**
     * A countdown duration above 0 shows the countdown; 0 or less starts after a fixed 350 ms.
     */
    private void startRecordWithDelay() {
        final int countdownDuration = MediaProfiles.getInstance(context).getCountdownDuration();
        if (countdownDuration > 0) {
            startCountdown(countdownDuration);
        } else {
            startRecordImpl(350);
        }
    }

    /**
     * Under the instance lock, detaches this manager from the handler, posts a stop with reason 0
     * and releases the handler. It then tears down receivers and the projection, closes the dialog
     * activity and cleans up. The battery receiver is registered only in the constructor, so a new
     * getInstance manager is what listens again.
     */
    private void release() {
        Logger.log("DuRecordService", "release ...");
        synchronized (this) {
            if (null != mediaRecorder) {
                mediaRecorder.setRepairListener(null);
                stopRecordWithReason(0);
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }

        unregisterBatteryReceiver();
        unregisterScreenReceiver();
        ScreenRecordPermission.stopProjection();
        QuitReceiverActivity.sendQuitInclude(context, "dialog_act");

        cleanupRecording();
        instance = null;
        AppPreferences.getInstance(context).setIrsEnabled(false);
    }

    /**
     * Looks up the default display once and caches it; without a window manager the rotation is
     * -1, which handleRotation ignores.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (null == display) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (null != windowManager) {
                display = windowManager.getDefaultDisplay();
            }
        }
        int rot = display != null ? display.getRotation() : -1;
        handleRotation(rot, newConfig.orientation);
    }

    private void handleRotation(int rotation, int orientation) {
        // Reacts only to a known, changed rotation. Going from 0 to 1 notifies listeners with 1
        // and posts the new orientation to the handler; a repeat call with 1 does nothing.
        if (rotation != this.rotation && rotation != -1) {
            synchronized (stateListeners) {
                for (RecordStateListener listener : stateListeners) {
                    listener.onOrientationChanged(rotation);
                }
            }

            this.rotation = rotation;

            synchronized (this) {
                if (mediaRecorder != null) {
                    mediaRecorder.postEncoderLevel(orientation);
                }
            }
        }
    }

    public int getRotation() {
        return rotation;
    }

    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.getApplicationContext().registerReceiver(batteryReceiver, filter);
    }

    /**
     * Unknown (-1) counts as enough; 1% or less does not. So 2% allows a start and 1% is refused
     * or stops recording.
     */
    private boolean hasEnoughBattery() {
        return batteryLevel == -1 || batteryLevel > 1;
    }

    private void onBatteryChanged(int level, int scale) {
        if (level >= 0 && scale > 0) {
            // Integer percentage: level 45 of scale 50 gives 90. Missing or invalid extras keep
            // the previous value.
            batteryLevel = (level * 100) / scale;
        }

        if (!hasEnoughBattery()) {
            // Stopping runs off the receiver's thread. It fires on every low broadcast, even when
            // idle, and then only sets stopReason to 7.
            ThreadUtils.runInBackground(() -> stopRecordWithReason(7));
        }
    }

    private void unregisterBatteryReceiver() {
        try {
            // The platform throws IllegalArgumentException for a receiver that is not registered;
            // swallowing it makes repeated release harmless.
            context.getApplicationContext().unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    private void initScreenReceiver() {
        // Built once and reused for every recording's registration.
        if (screenStateReceiver == null) {
            screenStateReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                        onScreenOff();
                    } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                        onScreenOn();
                    } else if (TextUtils.equals(action, TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                        onPhoneState(context, state);
                    }
                }
            };
        }
    }

    /**
     * Registered at each recording start and removed in cleanupRecording; the filter also covers
     * phone-state changes for the call handling.
     */
    private void registerScreenReceiver() {
        initScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.setPriority(1000);
        context.getApplicationContext().registerReceiver(screenStateReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        if (screenStateReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(screenStateReceiver);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    /**
     * Runs in the background under the instance lock. With the prwso preference and audio allowed
     * it pauses. With the preference but audio not allowed it leaves the recording running.
     * Without the preference it stops with reason 5. Nothing happens when the handler reported
     * active.
     */
    private void onScreenOff() {
        ThreadUtils.runInBackground(() -> {
            synchronized (ScreenRecordManager.this) {
                if (mediaRecorder != null) {
                    wasPaused = mediaRecorder.isActive();
                    if (!wasPaused) {
                        if (MediaProfiles.getInstance(context).isPrwsoEnabled()) {
                            if (isAudioAllowed()) {
                                pauseRecording();
                            }
                        } else {
                            stopRecordWithReason(5);
                        }
                    }
                }
            }
        });
    }

    private void onScreenOn() {
        ThreadUtils.runInBackground(() -> {
            // Reads the wasPaused value captured at the last screen-off.
            if (!wasPaused) {
                resumeRecording();
            }
        });
    }

    /**
     * Ignored unless the cprg preference is on and audio is allowed. A ring pauses in the
     * background. The following IDLE reopens floating window 2 with its menu open rather than
     * resuming. IDLE without an earlier ring and OFFHOOK do nothing.
     */
    private void onPhoneState(Context context, String state) {
        Context appContext = context.getApplicationContext();
        if (!MediaProfiles.getInstance(appContext).isCprgEnabled() || !isAudioAllowed()) {
            return;
        }
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            ringing = true;
            ThreadUtils.runInBackground(this::pauseRecording);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && ringing) {
            ringing = false;
            Bundle bundle = new Bundle();
            bundle.putBoolean("open_menu", true);
            GlobalFloatWindowManager.show(appContext, 2, bundle);
        }
    }

    /**
     * Measures usable bytes on the directory that will hold the file; a path with no parent counts
     * as not enough.
     */
    private boolean hasEnoughSpace(String path) {
        File file = new File(path);
        String parent = file.getParent();
        if (null == parent) {
            return false;
        }
        long availableBytes = StorageVolumes.getUsableBytes(new File(parent));
        // 100 MB
        return availableBytes >= 104857600L;
    }

    /**
     * Registered only when the overlay-status preference is on, under a fixed key that
     * unregisterShakeStop removes.
     */
    private void registerShakeStop() {
        AppPreferences prefs = AppPreferences.getInstance(context);
        if (prefs.isOverlayStatusShown()) {
            SensorKeyManager.register(new SensorKeyManager.SensorKeyListener() {
                @Override
                public boolean isRecording() {
                    return ScreenRecordManager.this.isRecording();
                }

                @Override
                public void onShake() {
                    // recordedTime stays 0 until the first full second, so a shake before then
                    // gives reason 9. It also turns the preference off, broadcasts SHAKE_STOP_REC
                    // and shows a dialog. For example, 1500 ms gives reason 8 and a plain stop.
                    boolean isOnInvalidateClock = recordedTime < 1000;
                    stopRecordWithReason(isOnInvalidateClock ? 9 : 8);
                    WindowGeometry.vibrateShort(DuRecorderApplication.getAppContext());
                    RecordReporter.reportShakeStop();
                    if (isOnInvalidateClock) {
                        AppPreferences prefs = AppPreferences.getInstance(context);
                        prefs.setOverlayStatusShown(false);
                        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext())
                                .sendBroadcast(new Intent("com.dorvito.screen.recorder.action.SHAKE_STOP_REC"));
                        new ShakeDialog(context).show();
                        RecordReporter.reportShakeProblem();
                    }
                }

                @Override
                public String getKey() {
                    return "sensor_key_recording";
                }
            });
        }
    }

    private void unregisterShakeStop() {
        SensorKeyManager.unregister("sensor_key_recording");
    }

    /**
     * Checks free space next to outputPath every interval and stops with reason 2 on the first
     * failure. stopWatching only sets a flag; the loop sees it after the current sleep, and
     * interrupts are ignored.
     */
    class StorageWatchThread extends Thread {
        private boolean stopped;

        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (!stopped) {

                try {
                    Thread.sleep(STORAGE_WATCH_INTERVAL);
                } catch (InterruptedException e) {

                }
                if (!hasEnoughSpace(outputPath)) {
                    stopped = true;
                    stopRecordWithReason(2);
                    break;
                }
            }
        }

        public void stopWatching() {
            this.stopped = true;
        }
    }

    /**
     * Show and dismiss are posted to the UI thread, so they can be called from the recorder
     * callbacks' threads.
     */
    private class FpsFloatWindow extends FloatingWindow {
        protected FpsFloatWindow() {
            super(null);
        }

        void setFpsVisible(boolean visible) {
            ThreadUtils.postOnUiThread(() -> {
                if (visible) {
                    show();
                } else {
                    dismiss();
                }
            });
        }

        @Override
        protected String getTag() {
            return "FPSFloatWindow";
        }

    }

    /**
     * Called synchronously on the thread of the triggering call while the stateListeners lock is
     * held, so a slow listener delays the others and the caller.
     */
    public interface RecordStateListener {

        void onOrientationChanged(int orientation);

        void onRecordStarting();

        /**
         * stopReason takes the codes stored by stopRecordWithReason.
         */
        void onRecordFinished(int stopReason, String path, long duration, Exception e);

        void onRecordPaused();

        void onRecordResumed();

        void onRecordInterrupted();

        void onRecordError();

        /**
         * Receives the same codes as handleProjectionResult.
         */
        void onProjectionResult(int code);

        void onRecordStopping();

        void onCountdownStart();
    }

    /**
     * Called on the UI thread at most once per whole second, and only in state 5.
     */
    public interface TimeListener {

        void onTimeChanged(long time);
    }
}
