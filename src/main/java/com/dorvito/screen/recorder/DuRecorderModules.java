/*
 * Starts and stops the app's long-running parts as three modules: the floating window, the
 * notification with its services, and the daemon with the directory watchers. Three static flags
 * record which modules are idle. Each launch method clears its flag, launchApp starts only modules
 * still flagged, and quitApp tears everything down and sets the flags back to true. onProcessDied
 * uses launchApp to bring the modules back up.
 */
package com.dorvito.screen.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import appstacks.message.R;

import com.dorvito.screen.recorder.main.account.AccountLoginManager;
import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.main.notification.GlobalNotificationManager;
import com.dorvito.screen.recorder.main.picture.picker.adapter.PathListStore;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.toolbox.ToolboxDialog;
import com.dorvito.screen.recorder.main.recorder.permission.AudioRecordPermission;
import com.dorvito.screen.recorder.main.recorder.permission.RequestNotiAccessPermissionActivity;
import com.dorvito.screen.recorder.main.videos.repair.VideoRepairer;
import com.dorvito.screen.recorder.main.videos.youtube.PlaylistUtils;
import com.dorvito.screen.recorder.media.DirectoryWatcher;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class DuRecorderModules {
    private static final String TAG = "DuRecorderModules";

    /**
     * Each flag is true while its module is not launched. They are static, so the whole process
     * shares them.
     */
    private static boolean floatWindowReady = true;
    private static boolean notificationReady = true;
    private static boolean daemonReady = true;


    /**
     * True only when no module is launched; the non-short-circuit & still evaluates all three
     * flags.
     */
    public static boolean allReady() {
        return floatWindowReady & notificationReady & daemonReady;
    }

    public static boolean isFloatWindowReady() {
        return floatWindowReady;
    }

    public static boolean isNotificationReady() {
        return notificationReady;
    }

    public static boolean isDaemonReady() {
        return daemonReady;
    }

    /**
     * Shows the floating window view with flag 126. open_menu is put into the extras only while
     * the window is not expanded, so an expanded window gets an empty bundle.
     */
    public static void launchAppFloatWindow(Context context, boolean openMenu) {
        Logger.log(TAG, "launchAppFloatWindow");
        floatWindowReady = false;
        Bundle extra = new Bundle();
        if (!FloatingWindowManager.getInstance(context).isExpanded()) {
            extra.putBoolean("open_menu", openMenu);
        }
        // 126: floating window view flag
        GlobalFloatWindowManager.show(context, 126, extra);
    }

    /**
     * On Android 8.0 and above the job and daemon services start here. Below that, launchAppDaemon
     * starts them, so exactly one of the two launch methods does it.
     */
    public static void launchAppNotification(Context context) {
        Logger.log(TAG, "launchAppNotification");
        notificationReady = false;
        GlobalNotificationManager.getInstance(context).refreshNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DuJobService.start(context);
            DaemonService.start(context);
        }
    }

    /**
     * Directory watching starts on every version; the services start here only below Android 8.0.
     */
    public static void launchAppDaemon(Context context) {
        daemonReady = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            DuJobService.start(context);
            DaemonService.start(context);
        }

        DirectoryWatcher.startAll();
    }

    /**
     * Launches only modules whose flags are still true, so a second call starts nothing new until
     * quitApp or markFloatWindowReady resets a flag. It then clears the install-update-queried
     * preference.
     */
    public static void launchApp(Context context, boolean openMenu) {
        Logger.log(TAG, "launchApp");
        if (isFloatWindowReady()) {
            launchAppFloatWindow(context, openMenu);
        }

        if (isNotificationReady()) {
            launchAppNotification(context);
        }

        if (isDaemonReady()) {
            launchAppDaemon(context);
        }

        AppPreferences.getInstance(context).setInstallUpdateQueried(false);
    }

    /**
     * Hides the floating window view and marks the module idle so launchApp can show it again.
     */
    public static void markFloatWindowReady() {
        GlobalFloatWindowManager.dismiss(126);
        floatWindowReady = true;
    }

    /**
     * Sets the install-update-queried preference, then stops services, capture, dialogs, the
     * notification, watchers and caches, and sends the quit broadcast. The float flag is reset by
     * markFloatWindowReady at the start; the other two flags are reset at the end.
     */
    public static void quitApp(Context context) {
        AppPreferences.getInstance(context).setInstallUpdateQueried(true);

        markFloatWindowReady();
        DuJobService.stop(context);
        ScreenRecordManager.getInstance(context).stopCapture();
        ToolboxDialog.dismiss();
        GlobalNotificationManager.getInstance(context).destroy();
        DaemonService.stop(context);
        sendQuitBroadcast(context);
        VideoRepairer.release();
        AppPreferences.getInstance(context).setMndoiyPromptShown(false);
        AppPreferences.getInstance(context).setMndCallbackCount(-1);
        PathListStore.clearAll();
        PlaylistUtils.release();
        com.bumptech.glide.Glide.get(context).clearMemory();
        AudioRecordPermission.release();
        AccountLoginManager.destroy();
        DirectoryWatcher.stopAll();

        notificationReady = true;
        daemonReady = true;
    }

    /**
     * Relaunches the modules without opening the menu and logs the reason. showTips adds a long
     * toast that names the app twice. When the reason is notification and the listener is off, the
     * access prompt opens with no callback.
     */
    public static void onProcessDied(Context context, boolean showTips, String reason) {
        launchApp(context, false);

        Analytics.logKeyValue("record_details", "record_process_died", reason);
        if (showTips) {
            String appName = context.getString(R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
            ToastUtils.showLong(context,
                    context.getString(com.dorvito.capturefree.recorder.R.string.durec_restart_process_prompt,
                    appName, appName));
        }

        if ("notification".equals(reason) && !DuNotificationListenerService.ListenerHelper.isListenerEnabled(context)) {
            RequestNotiAccessPermissionActivity.start(context,
                    context.getString(com.dorvito.capturefree.recorder.R.string.durec_open_notification_access_prompt),
                    false, null);
        }
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered with it in this process get
     * the quit action.
     */
    public static void sendQuitBroadcast(Context context) {
        Intent intent = new Intent("com.dorvito.screen.recorder.action.QUIT_APP");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
