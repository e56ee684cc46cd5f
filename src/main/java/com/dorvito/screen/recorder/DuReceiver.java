/*
 * Receives system and app broadcasts and routes each one by comparing its action string. Unlock
 * and connectivity changes lead to alive reports, package installs are recorded, and media mount
 * or eject is forwarded locally. Notification clicks and clears start a target component and
 * cancel the notification, and prefixed notification actions go to their managers. The branches
 * form an else-if chain, so only the first match runs, and the substring branches must stay after
 * the exact matches they would also cover. Apart from two early returns, every broadcast ends with
 * HalfDayReporter.report().
 */
package com.dorvito.screen.recorder;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.install.InstallReporter;
import com.dorvito.screen.recorder.main.notification.GlobalNotificationManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotNotifications;
import com.dorvito.screen.recorder.main.scene.guide.SceneGuideChecker;
import com.dorvito.screen.recorder.report.pasta.EventReporter;
import com.dorvito.screen.recorder.ui.notification.NotificationHelper;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;

public class DuReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action may be null. The equals calls on constants and the isEmpty guards before each
        // contains() keep a null action from throwing.
        String action = intent.getAction();

        if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Logger.log("DuReceiver", "isShown :" + GlobalNotificationManager.isShown());
            if (GlobalNotificationManager.isShown()) {
                GlobalNotificationManager.getInstance(context.getApplicationContext()).refresh();
            }
            EventReporter.getInstance(context).reportAlive();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Logger.log("DuReceiver", "Network state changed");
            EventReporter.getInstance(context).reportAlive();
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Logger.log("DuReceiver", "Device boot completed, start to reconnect push service");
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            if (intent.getData() == null) {
                return;
            }
            // Package broadcasts carry a "package:" URI, so the scheme-specific part is the bare
            // package name. For example, "package:com.example.app" gives "com.example.app".
            String pkgName = intent.getData().getSchemeSpecificPart();
            Logger.log("DuReceiver", "Received broadcast : Intent.ACTION_PACKAGE_ADDED:" + pkgName);
            InstallReporter.onPackageAdded(context, pkgName);
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            Logger.log("DuReceiver", "Received broadcast : Intent.ACTION_MEDIA_MOUNTED");
            // Mount and eject send the same local broadcast, which reaches only in-process
            // listeners. Only a mount triggers a media rescan.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dorvito.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));
            FileHelper.scanMediaFiles(context);
        } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            Logger.log("DuReceiver", "Received broadcast : Intent.ACTION_MEDIA_EJECT");
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dorvito.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));
        } else if ("com.dorvito.screen.recorder.NOTIFICATION_CLICK".equals(action)) {
            Logger.log("DuReceiver", "Received notification click action");
            // The target component is started before the notification is cancelled.
            startTargetComponent(context, intent);

            boolean deleteByTag = intent.getBooleanExtra("delete_by_type", false);
            boolean deleteByIdTag = intent.getBooleanExtra("delete_by_id_tag", false);
            Logger.log("DuReceiver", "delete by id&tag:" + deleteByIdTag + "delete by tag:" + deleteByTag);
            String tag = intent.getStringExtra("notification_tag");
            // Cancel by type wins over cancel by id and tag when both extras are true. Its return
            // skips the final HalfDayReporter.report().
            if (deleteByTag) {
                Logger.log("DuReceiver", "notification tag:" + tag);
                NotificationHelper.cancelByType(context, tag);
                return;
            } else if (deleteByIdTag){
                int id = intent.getIntExtra("notification_id", -1);
                Logger.log("DuReceiver", "notification id:" + id + ", tag:" +tag);
                NotificationHelper.cancelById(context, tag, id);
            }
        } else if ("com.dorvito.screen.recorder.NOTIFICATION_CLEAR_MANUALLY".equals(action)) {
            Logger.log("DuReceiver", "Received notification clear action");
            startTargetComponent(context, intent);

            String tag = intent.getStringExtra("notification_tag");
            // When the extra is absent, the id falls back to -1 and is passed on as is.
            int id = intent.getIntExtra("notification_id", -1);
            Logger.log("DuReceiver", "cancel notificaiton, id=" + id +",tag="+tag);
            NotificationHelper.cancelById(context, tag, id);
        } else if ("action_half_day_task_trigger".equals(action)) {
            Logger.log("DuReceiver", "Received action for report pasta alive event");
            HalfDayReporter.report();
        } else if (!TextUtils.isEmpty(action) && action.contains("com.dorvito.screen.recorder.notification")) {
            Logger.log("DuReceiver", "Received action for ACTION_RECORDER_NOTI_PREFIX");
            Bundle bundle = intent.getBundleExtra(action);
            GlobalNotificationManager.getInstance(context).handleAction(context, action, bundle);
        } else if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.SCENE_GUIDE_CLICK")) {
            String type = intent.getStringExtra("type");
            DuRecorderModules.launchApp(DuRecorderApplication.getAppContext(), true);
            SceneGuideChecker.reportClick(type);
        } else if (!TextUtils.isEmpty(action) && action.contains("com.dorvito.screen.screenshot.notification")) {
            ScreenshotNotifications.handleNotificationAction(context, action, intent.getBundleExtra(action));
        } else if (!TextUtils.isEmpty(action) && action.contains("com.dorvito.capturefree.recorder.live.notification")) {
            Bundle bundle = intent.getBundleExtra(action);
            GlobalNotificationManager.getInstance(context).handleAction(context, action, bundle);
        }
        // Runs for matched and unmatched actions alike, except after the package-added return with
        // no data and the cancel-by-type return.
        HalfDayReporter.report();
    }

    /**
     * Rewrites the received intent in place: its class comes from the "target_class" extra, and
     * its action comes from "target_action". All original extras therefore travel on to the
     * target. The type of the class picks the launch method: activities are started, services are
     * started, and receivers get a broadcast. Any other class is only logged.
     */
    private void startTargetComponent(Context context, Intent intent) {
        Class clazz = (Class) intent.getSerializableExtra("target_class");
        Logger.log("DuReceiver", "targetClass:" + clazz);
        if (clazz != null) {
            intent.setClass(context, clazz);
            // A missing "target_action" extra clears the action, because getStringExtra returns
            // null.
            intent.setAction(intent.getStringExtra("target_action"));
            if (Activity.class.isAssignableFrom(clazz)) {
                int flags = intent.getIntExtra("activity_flag", -1);
                Logger.log("DuReceiver", "activity flags:" + flags);
                // -1, the default when "activity_flag" is absent, keeps the intent's existing
                // flags.
                if (flags != -1) {
                    intent.setFlags(flags);
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            } else if (Service.class.isAssignableFrom(clazz)) {
                context.startService(intent);
            } else if (BroadcastReceiver.class.isAssignableFrom(clazz)) {
                context.sendBroadcast(intent);
            } else {
                Logger.log("DuReceiver", "Intent is wrong");
            }
        }
    }
}
