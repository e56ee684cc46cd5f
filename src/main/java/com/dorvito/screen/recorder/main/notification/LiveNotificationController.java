/*
 * Supplies the ongoing notification shown during a live stream and carries out what its buttons
 * ask for. buildNotification reads the current platform's comment preference and hands it, with
 * the cached liveState, to NotificationHelper. handleEvent maps each button action to pausing,
 * resuming or stopping the stream, toggling the comment panel, or opening the platform's tools
 * dialog, and reports each step. setCallback registers an observer on LiveStateHolder that turns
 * stream states into liveState and asks the callback to rebuild the notification. onDismissed
 * unregisters that observer.
 */
package com.dorvito.screen.recorder.main.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.LiveStateHolder;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.common.ui.center.LiveFloatWindowManager;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.target.LiveToolsBox;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.multicast.report.MulticastReport;
import com.dorvito.screen.recorder.main.live.platforms.multicast.ui.MulticastLiveToolsDialog;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.dorvito.screen.recorder.ui.CommonDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public class LiveNotificationController extends NotificationProvider {

    // 1: living, 2: paused, 3: stopped
    private int liveState = 1;
    /**
     * Set in setCallback before the observer is registered, so liveStateObserver can call it on
     * every state change.
     */
    private ProviderCallback callback;
    /**
     * Used for dialogs, preferences and inflation; handleEvent ignores its own context argument
     * and uses this field.
     */
    private Context context;

    public LiveNotificationController(Context context) {
        this.context = context;
    }

    @Override
    public Notification buildNotification() {
        // Stays false when no platform matches, and also for RTMP, whose branch leaves it
        // unchanged.
        boolean commentOn = false;
        if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE)) {
            YouTubeLiveSettings settings = YouTubeLiveSettings.getInstance(
                    DuRecorderApplication.getAppContext());
            commentOn = settings.isLiveNotifyScreen();
        } else if (LiveController.isPlatform(LiveController.PlatformType.FACEBOOK)) {
            FbLivePrefs settings = FbLivePrefs.getInstance(
                    DuRecorderApplication.getAppContext());
            commentOn = settings.isScreenNotify();
        } else if (LiveController.isPlatform(LiveController.PlatformType.TWITCH)) {
            TwitchPrefs settings = TwitchPrefs.getInstance(
                    DuRecorderApplication.getAppContext());
            commentOn = settings.isNotifyStarted();
        } else if (LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {
            MultiCastSettings settings = MultiCastSettings.getInstance(
                    DuRecorderApplication.getAppContext());
            commentOn = settings.isLiveNotifyScreen();
        } else if (LiveController.isPlatform(LiveController.PlatformType.TAMAGO)) {
            TamagoPrefs settings = TamagoPrefs.getInstance(
                    DuRecorderApplication.getAppContext());
            commentOn = settings.isScreenShareEnabled();
        } else if (LiveController.isPlatform(LiveController.PlatformType.RTMP)) {
            // use default, rtmp has no comment
        }
        // liveState is 1, 2 or 3 (living, paused, stopped), as set by liveStateObserver.
        return NotificationHelper.buildLiveNotification(context, liveState, commentOn);
    }

    @Override
    public NotificationChannel createChannel() {
        return NotificationHelper.createChannel();
    }

    @Override
    public void handleEvent(Context context, String action, Bundle extras) {

        // The status bar is collapsed for every incoming action, even one that matches no branch
        // below.
        DeviceRomUtils.collapseStatusBar(this.context);

        if (TextUtils.equals(action, "com.dorvito.capturefree.recorder.live.notification.pause")) {

            pauseLive();

        } else if (TextUtils.equals(action, "com.dorvito.capturefree.recorder.live.notification.resume")) {

            resumeLive();

        } else if (TextUtils.equals(action, "com.dorvito.capturefree.recorder.live.notification.stop")) {

            stopLive();

        } else if (TextUtils.equals(action, "com.dorvito.capturefree.recorder.live.notification.comment")) {

            toggleComment();

        } else if (TextUtils.equals(action, "com.dorvito.capturefree.recorder.live.notification.toolsbox")) {

            openToolsBox();

        }
    }

    @Override
    public void setCallback(ProviderCallback callback) {
        this.callback = callback;
        // Registering here means state changes only start reaching callback.onChanged once a
        // callback exists.
        LiveStateHolder.addObserver(liveStateObserver);
    }

    private void pauseLive() {

        // pause
        LiveStreamer stream = LiveController.getLiveStream();
        // With no active stream nothing is paused, but the toast and both pause reports still run.
        if (stream != null) {
            stream.pauseLive();
        }
        ToastUtils.show(R.string.durec_live_pause_prompt);

        // report
        LiveReport.reportLivePause("noti");
        LiveReport.reportFloatPause(getPlatformName(), "noti");
    }

    private void resumeLive() {

        // resume
        LiveStreamer stream = LiveController.getLiveStream();
        // With no active stream nothing resumes, but the continue event is still reported.
        if (stream != null) {
            stream.resumeLive();
        }

        // report
        LiveReport.reportLiveContinue("noti");
    }

    private void stopLive() {

        // stop
        showStopConfirmDialog();

        // dismiss other dialogs
        com.dorvito.screen.recorder.main.live.platforms.youtube.tools.LiveToolsDialog.refresh();
        // Every platform's tools dialog is refreshed or dismissed, whichever platform is live.
        LiveToolsBox.refreshDialog();
        com.dorvito.screen.recorder.main.live.platforms.twitch.ui.LiveToolsDialog.dismiss();
        MulticastLiveToolsDialog.refreshDialog();
        com.dorvito.screen.recorder.main.live.platforms.tamago.ui.LiveToolsDialog.dismiss();
        com.dorvito.screen.recorder.main.live.platforms.rtmp.toolbox.LiveToolsDialog.refreshDialog();

        // report
        LiveReport.reportFloatStop(getPlatformName(), "noti");
    }

    /**
     * True while the stop confirmation is open, so repeated stop taps do not stack several
     * dialogs; the dismiss listener clears it.
     */
    private boolean stopPromptShown = false;
    private void showStopConfirmDialog() {

        if (stopPromptShown) {
            return;
        }

        // report
        LiveToolsReporter.reportStopDialogShow();

        // The inflated view has no parent and becomes the dialog's whole content, with the title
        // hidden.
        View view = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        TextView title = view.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        TextView msg = view.findViewById(R.id.emoji_message);
        msg.setText(R.string.durec_stop_live_prompt);

        // dialog
        CommonDialog dialog = new CommonDialog.Builder(context)
                .setView(view)
                .setCanceledOnTouchOutside(true)
                .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, (d, which) -> {
                    // The stream is stopped before the dialog closes, and the confirm click is
                    // reported afterwards.
                    onStopConfirmed();
                    d.dismiss();

                    // report
                    LiveToolsReporter.reportStopDialogOkClick(getPlatformName());
                })
                .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null)
                .setOnDismissListener((CommonDialog.OnDismissListener) d -> stopPromptShown = false)
                .create();
        // Cancelling, tapping outside or confirming all dismiss the dialog, and the dismiss
        // listener then allows a new prompt.
        dialog.show();

        stopPromptShown = true;
    }

    private void onStopConfirmed() {

        // Chat is disconnected even when no stream is found.
        LiveStreamer stream = LiveController.getLiveStream();
        if (stream != null) {
            stream.stopLive();
        }
        ChatServiceManager.getInstance().disconnectAsync();

        // report
        if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE)) {
            LiveReport.reportLiveStop("YouTube", "noti");
        } else if (LiveController.isPlatform(LiveController.PlatformType.FACEBOOK)) {
            LiveReport.reportLiveStop("Facebook", "noti");
        } else if (LiveController.isPlatform(LiveController.PlatformType.TWITCH)) {
            LiveReport.reportLiveStop("Twitch", "noti");
        } else if (LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {
            LiveReport.reportLiveStop("multicast", "noti");
            // Multicast records two more stop events on top of the shared stop report.
            MulticastReport.reportStopLiveClick("live_float_window");
            ReportEvents.clickStopLiveFloat("multicast");
        } else if (LiveController.isPlatform(LiveController.PlatformType.TAMAGO)) {
            LiveReport.reportLiveStop("Tamago", "noti");
        } else if (LiveController.isPlatform(LiveController.PlatformType.RTMP)) {
            LiveReport.reportLiveStop("Rtmp", "noti");
        }
    }

    private void toggleComment() {

        // Without a panel controller the method returns early, so no preference changes and the
        // notification is not refreshed.
        LivePanelController panelController = LiveController.getUiController();
        if (panelController == null) {
            return;
        }

        // The toggle follows whether the panel is visible now, not the stored preference; the new
        // value is saved only for YouTube, Facebook, Twitch and multicast.
        if (panelController.isPanelShowing()) {

            panelController.pausePanels(DuRecorderApplication.getAppContext());
            LiveFloatWindowManager.setCommentEnabled(false);

            // save state and report
            if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE)) {
                YouTubeLiveSettings settings = YouTubeLiveSettings.getInstance(context);
                settings.setLiveNotifyScreen(false);

                // report
                LiveReport.reportLiveCommentClose("YouTube", "noti");
            } else if (LiveController.isPlatform(LiveController.PlatformType.FACEBOOK)) {
                FbLivePrefs settings = FbLivePrefs.getInstance(context);
                settings.setScreenNotify(false);

                // report
                LiveReport.reportLiveCommentClose("Facebook", "noti");
            } else if (LiveController.isPlatform(LiveController.PlatformType.TWITCH)) {
                TwitchPrefs settings = TwitchPrefs.getInstance(context);
                settings.setNotifyStarted(false);

                // report
                LiveReport.reportLiveCommentClose("Twitch", "noti");
            } else if (LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {
                MultiCastSettings settings = MultiCastSettings.getInstance(context);
                settings.setLiveNotifyScreen(false);

                // report
                LiveReport.reportLiveCommentClose("multicast", "noti");
                MulticastReport.reportCommentClick(false);
            }

        } else {

            panelController.start(DuRecorderApplication.getAppContext());
            LiveFloatWindowManager.setCommentEnabled(true);

            // save state and report
            if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE)) {
                YouTubeLiveSettings settings = YouTubeLiveSettings.getInstance(context);
                settings.setLiveNotifyScreen(true);

                // report
                LiveReport.reportLiveCommentOpen("YouTube", "noti");
            } else if (LiveController.isPlatform(LiveController.PlatformType.FACEBOOK)) {
                FbLivePrefs settings = FbLivePrefs.getInstance(context);
                settings.setScreenNotify(true);

                // report
                LiveReport.reportLiveCommentOpen("Facebook", "noti");
            } else if (LiveController.isPlatform(LiveController.PlatformType.TWITCH)) {
                TwitchPrefs settings = TwitchPrefs.getInstance(context);
                settings.setNotifyStarted(true);

                // report
                LiveReport.reportLiveCommentOpen("Twitch", "noti");
            } else if (LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {
                MultiCastSettings settings = MultiCastSettings.getInstance(context);
                settings.setLiveNotifyScreen(true);

                // report
                LiveReport.reportLiveCommentOpen("multicast", "noti");
                MulticastReport.reportCommentClick(true);
            }
        }

        // Rebuilding makes buildNotification read the preference just saved, so the comment icon
        // switches between its open and closed selectors.
        GlobalNotificationManager.getInstance(context).refreshNotification();
    }

    private void openToolsBox() {

        if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE)) {
            com.dorvito.screen.recorder.main.live.platforms.youtube.tools.LiveToolsDialog.show(context);

            // report
            LiveReport.reportLiveTools("YouTube", "noti");
            LiveReport.reportFloatTools("YouTube", "noti");
        } else if (LiveController.isPlatform(LiveController.PlatformType.FACEBOOK)) {
            // Casts the current session to the platform's session type, so getCurrent must return
            // that type while Facebook is live.
            LiveToolsBox.show(context, (FacebookLiveSession) LiveController.getCurrent());

            // report
            LiveReport.reportLiveTools("Facebook", "noti");
            LiveReport.reportFloatTools("Facebook", "noti");
        } else if (LiveController.isPlatform(LiveController.PlatformType.TWITCH)) {
            com.dorvito.screen.recorder.main.live.platforms.twitch.ui.LiveToolsDialog.show(context);

            // report
            LiveReport.reportLiveTools("Twitch", "noti");
            LiveReport.reportFloatTools("Twitch", "noti");
        } else if (LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {
            // The same kind of cast as for Facebook, here to the multicast state.
            MulticastLiveToolsDialog.show(context, (MulticastState) LiveController.getCurrent());

            // report
            LiveReport.reportLiveTools("multicast", "noti");
            LiveReport.reportFloatTools("multicast", "noti");
        } else if (LiveController.isPlatform(LiveController.PlatformType.TAMAGO)) {
            com.dorvito.screen.recorder.main.live.platforms.tamago.ui.LiveToolsDialog.show(context);

            // report
            LiveReport.reportLiveTools("Tamago", "noti");
            LiveReport.reportFloatTools("Tamago", "noti");
        } else if (LiveController.isPlatform(LiveController.PlatformType.RTMP)) {
            com.dorvito.screen.recorder.main.live.platforms.rtmp.toolbox.LiveToolsDialog.show(context);

            // report
            LiveReport.reportLiveTools("Rtmp", "noti");
            LiveReport.reportFloatTools("Rtmp", "noti");
        }
    }

    @Override
    public void onDismissed() {
        LiveStateHolder.removeObserver(liveStateObserver);
    }

    /**
     * A null state counts as stopped; for example PAUSED sets liveState to 2, and the rebuilt
     * notification then shows resume instead of pause.
     */
    private Observer<LiveStreamer.State> liveStateObserver = state -> {

        if (state == null || state == LiveStreamer.State.STOPPED) {

            liveState = 3;
            callback.onChanged();

        } else if (state == LiveStreamer.State.LIVING) {

            liveState = 1;
            callback.onChanged();

        } else if (state == LiveStreamer.State.PAUSED) {

            liveState = 2;
            callback.onChanged();
        }
    };

    /**
     * Returns null when no platform matches, and that null goes on to the float pause, float stop
     * and stop-confirm reports.
     */
    private String getPlatformName() {

        if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE)) {
            return "YouTube";
        } else if (LiveController.isPlatform(LiveController.PlatformType.FACEBOOK)) {
            return "Facebook";
        } else if (LiveController.isPlatform(LiveController.PlatformType.TWITCH)) {
            return "Twitch";
        } else if (LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {
            return "multicast";
        } else if (LiveController.isPlatform(LiveController.PlatformType.TAMAGO)) {
            return "Tamago";
        } else if (LiveController.isPlatform(LiveController.PlatformType.RTMP)) {
            return "Rtmp";
        }
        return null;
    }
}
