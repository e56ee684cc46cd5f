/*
 * Builds the ongoing recording notification and its channel for a recorder state code, choosing
 * title, icons, tap action and button row per state. buildNotification is the entry point: it
 * checks the state, sets the icons and priority, then gets the collapsed layout from
 * buildCustomContentView and the expanded one from buildRecorderContentView, which first calls
 * applyStateToViews for the texts. Each button is a small inflated layout from buildActionButton,
 * wired to a broadcast PendingIntent from buildActionIntent whose action is one of the ACTION_
 * constants. The controller in this package compares incoming actions against these same strings.
 * createNotificationChannel supplies a channel under the same CHANNEL_ID the builder posts to, and
 * on Android 8.0 and later that channel must be registered before posting.
 */
package com.dorvito.screen.recorder.main.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.dorvito.capturefree.recorder.R;

import com.dorvito.screen.recorder.DuReceiver;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.notification.ResourceChecker;
import com.dorvito.screen.recorder.utils.Logger;

public class RecordNotificationBuilder {

    /**
     * Shared by the builder and the channel. On Android 8.0 and later a notification posted under
     * an ID with no registered channel is not shown, so both uses must keep this single value.
     */
    private static final String CHANNEL_ID = "com.dorvito.capturefree.recorder.RecordNotification";

    /**
     * Package-private so the controller in this package can match a broadcast's action against the
     * same strings the buttons were built with. Each string also becomes its PendingIntent's
     * request code through hashCode.
     */
    static final String ACTION_START_RECORD = "com.dorvito.screen.recorder.notification.START_RECORD";
    static final String ACTION_PAUSE_RECORD = "com.dorvito.screen.recorder.notification.PAUSE_RECORD";
    static final String ACTION_RESUME_RECORD = "com.dorvito.screen.recorder.notification.RESUME_RECORD";
    static final String ACTION_STOP_RECORD = "com.dorvito.screen.recorder.notification.STOP_RECORD";

    static final String ACTION_CLOSE = "com.dorvito.screen.recorder.notification.CLOSE_NOTIFICATION";
    static final String ACTION_ENTER_HOME = "com.dorvito.screen.recorder.notification.ENTER_HOME";
    static final String ACTION_TOOLBOX = "com.dorvito.screen.recorder.notification.OPEN_TOOLBOX";
    static final String ACTION_LIVE = "com.dorvito.screen.recorder.notification.LIVE";

    /**
     * Returns null in three cases: any state other than 1, 5 and 6; neither small icon resource
     * available; or a NoSuchMethodError while building. Callers must handle a null result.
     * showPause matters only in state 5, where it decides whether a pause button is added to both
     * layouts.
     */
    public static Notification buildNotification(Context context, int recorderState, boolean showPause) {
        Logger.log("RecNotification", "refresh notification with state:" + recorderState);
        // states: 1 ready, 5 recording, 6 paused
        if (recorderState != 5 &&
                recorderState != 6 &&
                recorderState != 1) {
            return null;
        }

        // The compat builder takes the channel ID on every platform and ignores it where channels
        // do not exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        // Set Notification Content Title
        builder.setContentTitle(context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));

        // Set Small Icon
        if (ResourceChecker.isResourceAvailable(R.drawable.durec_notification_icon)) {
            builder.setSmallIcon(R.drawable.durec_notification_icon);
        } else if (ResourceChecker.isResourceAvailable(com.calrevel.R.drawable.AlertDialog_AppCompat)) {
            builder.setSmallIcon(com.calrevel.R.drawable.AlertDialog_AppCompat);
        } else {
            return null;
        }

        // Set Large Icon
        Bitmap largeBitmap = null;
        // Only a BitmapDrawable yields a bitmap here. A vector or any other drawable type leaves
        // largeBitmap null, and the large icon is then skipped.
        if (ResourceChecker.isResourceAvailable(com.calrevel.R.drawable.AlertDialog_AppCompat)) {
            Drawable largeDrawable = context.getResources().getDrawable(com.calrevel.R.drawable.AlertDialog_AppCompat);
            if (largeDrawable instanceof BitmapDrawable) {
                largeBitmap = ((BitmapDrawable) largeDrawable).getBitmap();
            }
        }
        if (largeBitmap != null) {
            builder.setLargeIcon(largeBitmap);
        }

        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        // Collapsed and expanded layouts are built separately, each with its own fresh button row.
        // Both get the same state and showPause, so the two views show the same buttons.
        builder.setCustomContentView(buildCustomContentView(context, recorderState, showPause));
        builder.setCustomBigContentView(buildRecorderContentView(context, recorderState, showPause));

        // Ongoing keeps the user from swiping the notification away.
        builder.setOngoing(true);

        // Tapping the notification body runs the main action of the state: start in state 1,
        // resume in state 6 and stop in state 5. There is no default case because the state was
        // already limited to these three values above.
        try {
            switch (recorderState) {
                case 1: {
                    PendingIntent startRecordActionIntent = buildActionIntent(context, ACTION_START_RECORD);
                    builder.setContentIntent(startRecordActionIntent);
                }
                break;
                case 6: {
                    PendingIntent resumeRecordActionIntent = buildActionIntent(context, ACTION_RESUME_RECORD);
                    builder.setContentIntent(resumeRecordActionIntent);
                }
                break;
                case 5: {
                    PendingIntent stopRecordActionIntent = buildActionIntent(context, ACTION_STOP_RECORD);
                    builder.setContentIntent(stopRecordActionIntent);
                }
                break;
            }

            return builder.build();
        } catch (NoSuchMethodError e) {
            Analytics.reportException("打开录制悬浮窗时，创建录制通知异常", e);
        }
        return null;
    }

    /**
     * Lights, vibration and sound are all turned off, so the notification stays silent when it is
     * refreshed on each state change. The platform applies these settings only when the channel is
     * first created, so changing them here does not alter a channel already registered on a
     * device.
     */
    public static NotificationChannel createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "RecordNotification", NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        return channel;
    }

    /**
     * Fills the title, subtitle and small button text of the expanded layout for the given state,
     * and returns the same RemoteViews it was given. A state other than 1, 5 and 6 leaves the
     * views as inflated. State 6 sets no visibility on the small button, so it keeps the
     * visibility the layout declares.
     */
    private static RemoteViews applyStateToViews(Context context, RemoteViews remoteViews, int recorderState) {
        Resources resources = context.getResources();
        switch (recorderState) {
            case 1: {
                remoteViews.setTextViewText(R.id.durec_cn_title, resources.getString(R.string.durec_recorder_noti_ready));
                remoteViews.setTextViewText(R.id.durec_cn_content, resources.getString(R.string.durec_recorder_noti_ready_sub));
                remoteViews.setViewVisibility(R.id.durec_cn_small_button, View.VISIBLE);
                remoteViews.setTextViewText(R.id.durec_cn_small_button, resources.getString(R.string.durec_recorder_noti_start));
            }
            break;
            case 6: {
                remoteViews.setTextViewText(R.id.durec_cn_title, resources.getString(R.string.durec_recorder_noti_paused));
                remoteViews.setTextViewText(R.id.durec_cn_content, resources.getString(R.string.durec_recorder_noti_paused_sub));
                remoteViews.setTextViewText(R.id.durec_cn_small_button, resources.getString(R.string.durec_recorder_noti_resume));
            }
            break;
            case 5: {
                remoteViews.setViewVisibility(R.id.durec_cn_small_button, View.VISIBLE);
                remoteViews.setTextViewText(R.id.durec_cn_title, resources.getString(R.string.durec_recorder_noti_recording));
                remoteViews.setTextViewText(R.id.durec_cn_content, resources.getString(R.string.durec_recorder_noti_recording_sub));
                remoteViews.setTextViewText(R.id.durec_cn_small_button, resources.getString(appstacks.message.R.string.TextAppearance_Design_HelperText));
            }
            break;
        }

        return remoteViews;
    }

    /**
     * Builds the collapsed layout's button row. State 1 gives start, home, toolbox and exit; state
     * 6 gives resume, stop and toolbox; state 5 gives pause only when showPause is true, then stop
     * and toolbox. For example, state 5 with showPause false shows two buttons: stop, then
     * toolbox.
     */
    private static RemoteViews buildCustomContentView(Context context, int recorderState, boolean showPause) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.durec_cust_noti_record_content);
        // Clears any children the layout itself declares in the button container, so only the
        // buttons added below appear.
        remoteViews.removeAllViews(R.id.durec_noti_buttons);
        // Buttons shared by several states are built before the switch. A state that does not add
        // one leaves it unused.
        RemoteViews buttonStop = buildActionButton(context, R.drawable.durec_float_rec_stop_selector, buildActionIntent(context, ACTION_STOP_RECORD));
        buildActionButton(context, R.drawable.durec_float_live_selector, buildActionIntent(context, ACTION_LIVE));
        RemoteViews buttonHome = buildActionButton(context, R.drawable.durec_rec_noti_home_selector, buildActionIntent(context, ACTION_ENTER_HOME));
        RemoteViews buttonToolbox = buildActionButton(context, R.drawable.durec_float_tools_selector, buildActionIntent(context, ACTION_TOOLBOX));
        switch (recorderState) {
            case 1: {
                RemoteViews buttonStart = buildActionButton(context, R.drawable.durec_rec_noti_start_selector, buildActionIntent(context, ACTION_START_RECORD));
                RemoteViews buttonExit = buildActionButton(context, R.drawable.durec_rec_noti_exit_selector, buildActionIntent(context, ACTION_CLOSE));
                remoteViews.addView(R.id.durec_noti_buttons, buttonStart);
                remoteViews.addView(R.id.durec_noti_buttons, buttonHome);
                remoteViews.addView(R.id.durec_noti_buttons, buttonToolbox);
                remoteViews.addView(R.id.durec_noti_buttons, buttonExit);
            }
            break;
            case 6: {
                RemoteViews buttonResume = buildActionButton(context, R.drawable.durec_float_rec_continue_selector, buildActionIntent(context, ACTION_RESUME_RECORD));
                remoteViews.addView(R.id.durec_noti_buttons, buttonResume);
                remoteViews.addView(R.id.durec_noti_buttons, buttonStop);
                remoteViews.addView(R.id.durec_noti_buttons, buttonToolbox);
            }
            break;
            case 5: {
                RemoteViews buttonPause = buildActionButton(context, R.drawable.durec_float_rec_pause_selector, buildActionIntent(context, ACTION_PAUSE_RECORD));
                if (showPause) {
                    remoteViews.addView(R.id.durec_noti_buttons, buttonPause);
                }
                remoteViews.addView(R.id.durec_noti_buttons, buttonStop);
                remoteViews.addView(R.id.durec_noti_buttons, buttonToolbox);
            }
            break;
        }
        return remoteViews;
    }

    /**
     * Same button rules as buildCustomContentView, with the state texts filled in first. This
     * layout's container has a different ID, so a change to the row must be made in both methods.
     */
    private static RemoteViews buildRecorderContentView(Context context, int recorderState, boolean showPause) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.durec_recorder_noti_layout);
        applyStateToViews(context, remoteViews, recorderState);
        remoteViews.removeAllViews(R.id.buttons);
        RemoteViews buttonStop = buildActionButton(context, R.drawable.durec_float_rec_stop_selector, buildActionIntent(context, ACTION_STOP_RECORD));
        buildActionButton(context, R.drawable.durec_float_live_selector, buildActionIntent(context, ACTION_LIVE));
        RemoteViews buttonHome = buildActionButton(context, R.drawable.durec_rec_noti_home_selector, buildActionIntent(context, ACTION_ENTER_HOME));
        RemoteViews buttonToolbox = buildActionButton(context, R.drawable.durec_float_tools_selector, buildActionIntent(context, ACTION_TOOLBOX));
        switch (recorderState) {
            case 1: {
                RemoteViews buttonStart = buildActionButton(context, R.drawable.durec_rec_noti_start_selector, buildActionIntent(context, ACTION_START_RECORD));
                RemoteViews buttonExit = buildActionButton(context, R.drawable.durec_rec_noti_exit_selector, buildActionIntent(context, ACTION_CLOSE));
                remoteViews.addView(R.id.buttons, buttonStart);
                remoteViews.addView(R.id.buttons, buttonHome);
                remoteViews.addView(R.id.buttons, buttonToolbox);
                remoteViews.addView(R.id.buttons, buttonExit);
            }
            break;
            case 6: {
                RemoteViews buttonResume = buildActionButton(context, R.drawable.durec_float_rec_continue_selector, buildActionIntent(context, ACTION_RESUME_RECORD));
                remoteViews.addView(R.id.buttons, buttonResume);
                remoteViews.addView(R.id.buttons, buttonStop);
                remoteViews.addView(R.id.buttons, buttonToolbox);
            }
            break;
            case 5: {
                RemoteViews buttonPause = buildActionButton(context, R.drawable.durec_float_rec_pause_selector, buildActionIntent(context, ACTION_PAUSE_RECORD));
                if (showPause) {
                    remoteViews.addView(R.id.buttons, buttonPause);
                }
                remoteViews.addView(R.id.buttons, buttonStop);
                remoteViews.addView(R.id.buttons, buttonToolbox);
            }
            break;
        }
        return remoteViews;
    }

    /**
     * Inflates one button layout and sets both the image and the click target on the same view ID,
     * so tapping that image sends the given PendingIntent.
     */
    private static RemoteViews buildActionButton(Context context, int image, PendingIntent pendingIntent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.durec_noti_action_btn_layout);
        remoteViews.setImageViewResource(com.calrevel.R.id.notification_action, image);
        remoteViews.setOnClickPendingIntent(com.calrevel.R.id.notification_action, pendingIntent);
        return remoteViews;
    }

    /**
     * Makes an explicit broadcast to DuReceiver within this app's package. The request code is the
     * action's hashCode, so each action string always maps to the same code and later builds reuse
     * that PendingIntent. FLAG_UPDATE_CURRENT then refreshes it in place instead of creating
     * another.
     */
    private static PendingIntent buildActionIntent(Context context, String action) {
        Intent  intent = new Intent(context, DuReceiver.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even while its package is
        // in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
