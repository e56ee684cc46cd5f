/*
 * Connects the recording notification to the screen recorder. It supplies the notification and
 * channel built by RecordNotificationBuilder from the recorder's current state, and turns taps on
 * the notification's actions into recorder and app calls. The constructor registers a state
 * listener on the shared ScreenRecordManager. Each start, stop, pause, resume, interrupt or error
 * event calls onDismissed on the ProviderCallback set through setCallback. handleEvent receives
 * each tapped action string and dispatches it to one private handler per action. onDismissed
 * unregisters the listener and drops the recorder reference, ending the link.
 */
package com.dorvito.screen.recorder.main.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Bundle;

import com.dorvito.capturefree.recorder.R;

import com.dorvito.capturefree.recorder.module.permission.window.WindowPermissionFunctionGuideActivity;
import com.dorvito.capturefree.recorder.module.splash.SplashAdManager;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.gif.GifFloatWindowManager;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.select.LiveStartHelper;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.StopTimeReporter;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.toolbox.ToolboxDialog;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class RecordNotificationController extends NotificationProvider {
    private Context context;
    /**
     * Obtained in the constructor and set to null by onDismissed. buildNotification and the
     * recording handlers use it directly, so they must not run after onDismissed.
     */
    private ScreenRecordManager recorder;
    /**
     * Must be set through setCallback before the recorder reports a state change, because
     * notifyDismissed calls it without a null check.
     */
    private ProviderCallback dismissCallback;

    /**
     * Six recorder events forward to notifyDismissed. The other four are ignored, as noted below.
     */
    private ScreenRecordManager.RecordStateListener recorderListener = new ScreenRecordManager.RecordStateListener() {

        @Override
        public void onRecordStarting() {
            Logger.log("RecNotification", "onRecordStart");
            notifyDismissed();
        }

        @Override
        public void onRecordFinished(int exitCode, String path, long durationMillis, Exception error) {
            Logger.log("RecNotification", "onRecordStop");
            notifyDismissed();
        }

        @Override
        public void onRecordPaused() {
            Logger.log("RecNotification", "onRecordPause");
            notifyDismissed();
        }

        @Override
        public void onRecordResumed() {
            Logger.log("RecNotification", "onRecordResume");
            notifyDismissed();
        }

        @Override
        public void onRecordInterrupted() {
            Logger.log("RecNotification", "onRecordCancel");
            notifyDismissed();
        }

        @Override
        public void onRecordError() {
            Logger.log("RecNotification", "onRecordError");
            notifyDismissed();
        }

        // The states passed through here (countdown, stopping) and the orientation and
        // projection results have no notification of their own.
        @Override
        public void onOrientationChanged(int orientation) {
        }

        @Override
        public void onProjectionResult(int code) {
        }

        @Override
        public void onRecordStopping() {
        }

        @Override
        public void onCountdownStart() {
        }
    };

    public RecordNotificationController(Context context) {
        this.context = context;
        // getInstance returns the shared recorder, so the save path set next is set on that shared
        // instance. The listener is registered last, once the path is in place.
        recorder = ScreenRecordManager.getInstance(this.context);
        recorder.setSavePath("noti_record");
        recorder.addStateListener(recorderListener);
    }

    @Override
    public Notification buildNotification() {
        // isAudioAllowed is passed as showPause, so in state 5 the pause button appears only when
        // it returns true.
        return RecordNotificationBuilder.buildNotification(context, recorder.getState(), recorder.isAudioAllowed());
    }

    @Override
    public NotificationChannel createChannel() {
        return RecordNotificationBuilder.createNotificationChannel();
    }

    @Override
    public void setCallback(ProviderCallback callback) {
        dismissCallback = callback;
    }

    private void notifyDismissed() {
        dismissCallback.onDismissed();
    }

    /**
     * Runs for each tapped action string. When DuRecorderModules.allReady() returns true, no
     * action is dispatched: the shade is collapsed and control passes to onProcessDied, which is
     * asked to open the floating window for every action except close. Otherwise the matching
     * handler runs, and an unknown action runs none.
     */
    @Override
    public void handleEvent(Context context, String action, Bundle extras) {
        final ScreenRecordManager recorder = this.recorder;
        if (DuRecorderModules.allReady()) {
            Logger.log("RecNotification", "start record exceptionally!");
            boolean openFloat = !RecordNotificationBuilder.ACTION_CLOSE.equals(action);
            DeviceRomUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
            DuRecorderModules.onProcessDied(DuRecorderApplication.getAppContext(),
                    openFloat, "notification");
            return;
        }
        if (RecordNotificationBuilder.ACTION_START_RECORD.equals(action)) {
            startRecordFromNotification(recorder);
        } else if (RecordNotificationBuilder.ACTION_PAUSE_RECORD.equals(action)) {
            pauseRecordFromNotification(recorder);
        } else if (RecordNotificationBuilder.ACTION_RESUME_RECORD.equals(action)) {
            resumeRecordFromNotification(recorder);
        } else if (RecordNotificationBuilder.ACTION_STOP_RECORD.equals(action)) {
            stopRecordFromNotification(recorder);
        } else if (RecordNotificationBuilder.ACTION_CLOSE.equals(action)) {
            closeNotification();
        } else if (RecordNotificationBuilder.ACTION_ENTER_HOME.equals(action)) {
            enterHome();
        } else if (RecordNotificationBuilder.ACTION_TOOLBOX.equals(action)) {
            openToolbox(context);
        } else if (RecordNotificationBuilder.ACTION_LIVE.equals(action)) {
            startLive(context);
        }
        // A session is started for every action except close, including unknown ones. The early
        // return above skips this step.
        if (!RecordNotificationBuilder.ACTION_CLOSE.equals(action)) {
            Analytics.startSession();
        }
    }

    private void startRecordFromNotification(final ScreenRecordManager recorder) {
        Logger.log("RecNotification", "click RECORD to start record");
        // A running live shows a message, while recordBlocked returns silently. Neither starts a
        // recording.
        if (AppConfig.liveActive) {
            ToastUtils.showLong(appstacks.message.R.string.Base_Widget_AppCompat_SearchView_ActionBar);
            return;
        } else if (AppConfig.recordBlocked) {
            return;
        }
        // The floating window is launched first, and only when it reports ready. The recording
        // starts either way.
        if (DuRecorderModules.isFloatWindowReady()) {
            DuRecorderModules.launchAppFloatWindow(context, false);
        }
        recorder.startRecord();
        DeviceRomUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
        NotificationStats.reportRecordStart();
        ReportEvents.clickRecordStart("notification");
    }

    /**
     * Pause and resume go straight to the recorder, without the live and blocked checks that start
     * uses. The state change that follows reaches the listener above.
     */
    private void pauseRecordFromNotification(final ScreenRecordManager recorder) {
        Logger.log("RecNotification", "click PAUSE to pause record");
        recorder.pauseRecording();
        DeviceRomUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
        NotificationStats.reportSource("record_pause");
    }

    private void resumeRecordFromNotification(final ScreenRecordManager recorder) {
        Logger.log("RecNotification", "click RESUME to resume record");
        recorder.resumeRecording();
        DeviceRomUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
        NotificationStats.reportSource("record_continue");
    }

    /**
     * Besides the two click reports, stop schedules a stop-time report tagged "noti".
     */
    private void stopRecordFromNotification(final ScreenRecordManager recorder) {
        Logger.log("RecNotification", "click STOP to stop record");
        recorder.stopRecord();
        DeviceRomUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
        NotificationStats.reportRecordStop();
        StopTimeReporter.scheduleStopReport("noti");
        ReportEvents.clickRecordStop("notification");
    }

    private void closeNotification() {
        // Exit is refused while a GIF is being recorded or a live runs. In both cases the
        // shade is collapsed so the message can be seen.
        if (GifFloatWindowManager.isRecording()) {
            ToastUtils.showLong(R.string.durec_recording_gif_exit);
            DeviceRomUtils.collapseStatusBar(context);
            return;
        } else if (AppConfig.liveActive) {
            ToastUtils.showLong(appstacks.message.R.string.Base_Widget_AppCompat_Spinner);
            DeviceRomUtils.collapseStatusBar(context);
            return;
        } else if (AppConfig.recordBlocked) {
            // When recording is blocked, exit is refused silently: no message is shown and the
            // shade stays open.
            return;
        }
        DuRecorderModules.quitApp(DuRecorderApplication.getAppContext());
        NotificationStats.reportSource("exit");
    }

    private void enterHome() {
        // The home screen opens only when checkAndShow reports that no ad is showing. The collapse
        // and the report below run right after the call, whatever the callback's result.
        SplashAdManager.checkAndShow(context, isAdShowing -> {
            if (!isAdShowing) {
                HomeActivity.startWithTab(context, "localVideos");
            }
        });
        DeviceRomUtils.collapseStatusBar(context);
        NotificationStats.reportLocalVideos();
    }

    /**
     * The context parameter collapses the shade and starts the guide activity, while the guide
     * check and the toolbox dialog use the controller's own context. The toolbox opens only once
     * the permission guide has been shown; until then the guide activity starts instead.
     */
    private void openToolbox(Context context) {
        DeviceRomUtils.collapseStatusBar(context);
        NotificationStats.reportRecordTools();
        if (!PermissionGuideProvider.getCurrentGuide().isGuideShown(this.context)) {
            WindowPermissionFunctionGuideActivity.start(context);
        } else {
            ToolboxDialog.show(this.context);
        }
    }

    /**
     * Reports the click and collapses the shade before handing off. startLiveWithChecks receives
     * the controller's own context, not the parameter.
     */
    private void startLive(Context context) {
        LiveReport.reportNotificationClick();
        DeviceRomUtils.collapseStatusBar(context);
        LiveStartHelper.startLiveWithChecks(this.context, "noti");
    }

    /**
     * Removes the listener once and clears the recorder. The null check turns later calls into
     * no-ops.
     */
    @Override
    public void onDismissed() {
        Logger.log("RecNotification", "dismiss the notification");
        if (recorder != null) {
            Logger.log("RecNotification", "unbind service, cancel record.");
            recorder.removeStateListener(recorderListener);
            recorder = null;
        }
    }
}
