/*
 * Builds the ongoing live-stream notification, its channel and the custom row of action buttons.
 * buildLiveNotification sets the title, icons and priority and attaches the content view from
 * buildContentView, which adds one button per action. Each button, and the notification body,
 * carries a broadcast PendingIntent to DuReceiver whose action string matches one handled in
 * LiveNotificationController.handleEvent.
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
import android.widget.RemoteViews;

import com.dorvito.capturefree.recorder.R;

import com.dorvito.screen.recorder.DuReceiver;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.ui.notification.ResourceChecker;

public class NotificationHelper {

    /**
     * Returns null when neither small icon resource is available or when building throws
     * NoSuchMethodError, so callers must handle a null result.
     */
    public static Notification buildLiveNotification(Context context, int state, boolean commentOn) {

        // This channel id must equal the one created in createChannel, or the notification has no
        // channel on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "com.dorvito.capturefree.recorder.LiveNotification");

        builder.setContentTitle(context.getString(
                appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));

        // icon
        if (ResourceChecker.isAvailable(R.drawable.durec_notification_icon)) {
            builder.setSmallIcon(R.drawable.durec_notification_icon);
        } else if (ResourceChecker.isAvailable(com.calrevel.R.drawable.AlertDialog_AppCompat)) {
            builder.setSmallIcon(com.calrevel.R.drawable.AlertDialog_AppCompat);
        } else {
            // With no usable small icon, no notification is built at all.
            return null;
        }

        // largeIcon
        Resources res = context.getResources();
        Drawable draw = res.getDrawable(com.calrevel.R.drawable.AlertDialog_AppCompat);
        //装换成bitmap
        Bitmap bitmap = ((BitmapDrawable) draw).getBitmap();
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }

        // Priority applies only before Android O; from O onward the channel's importance decides.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        // customize
        RemoteViews contentView = buildContentView(context, state, commentOn);
        builder.setCustomContentView(contentView);

        builder.setOngoing(true);
        try {
            PendingIntent stopAction = createActionIntent(context,
                    "com.dorvito.capturefree.recorder.live.notification.stop");
            // Tapping the notification body sends the same stop action as the stop button, which
            // opens the stop confirmation.
            builder.setContentIntent(stopAction);
            return builder.build();
        } catch (NoSuchMethodError e) {
            // A missing method at runtime yields null instead of a crash.
            return null;
        }
    }

    public static NotificationChannel createChannel() {
        // Lights, vibration and sound are all turned off, so rebuilding the notification on each
        // state change stays silent.
        NotificationChannel channel = new NotificationChannel(
                "com.dorvito.capturefree.recorder.LiveNotification", "LiveNotification",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        return channel;
    }

    private static RemoteViews buildContentView(Context context, int state, boolean commentOn) {

        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.durec_cust_noti_record_content);

        contentView.setImageViewResource(R.id.durec_cn_icon, R.drawable.durec_live_notification_icon);

        // clear buttons
        contentView.removeAllViews(R.id.durec_noti_buttons);

        // stop|pause or resume|comment|tools
        RemoteViews stop = buildActionButton(
                context,
                R.drawable.durec_livefloat_stoplive_selector,
                createActionIntent(context, "com.dorvito.capturefree.recorder.live.notification.stop"));
        RemoteViews pause = buildActionButton(
                context,
                R.drawable.durec_livefloat_pause_selector,
                createActionIntent(context, "com.dorvito.capturefree.recorder.live.notification.pause"));
        RemoteViews resume = buildActionButton(
                context,
                R.drawable.durec_livefloat_resume_selector,
                createActionIntent(context, "com.dorvito.capturefree.recorder.live.notification.resume"));
        RemoteViews comment = buildActionButton(
                context,
                commentOn ? R.drawable.durec_livefloat_comment_selector : R.drawable.durec_livefloat_comment_close_selector,
                createActionIntent(context, "com.dorvito.capturefree.recorder.live.notification.comment"));
        RemoteViews tools = buildActionButton(
                context,
                R.drawable.durec_livefloat_tools_selector,
                createActionIntent(context, "com.dorvito.capturefree.recorder.live.notification.toolsbox")
        );

        // Buttons are added in order: stop, then resume or pause, then comment, then tools; for
        // example state 2 on YouTube gives stop, resume, comment, tools, and state 3 gives no
        // pause or resume button.
        contentView.addView(R.id.durec_noti_buttons, stop);
        // 1: living, 2: paused
        if (state == 2) {
            contentView.addView(R.id.durec_noti_buttons, resume);
        } else if (state == 1) {
            contentView.addView(R.id.durec_noti_buttons, pause);
        }
        // Tamago and RTMP get no comment button, so a stopped Tamago stream shows only stop and
        // tools.
        if (!LiveController.isPlatform(LiveController.PlatformType.TAMAGO)
                && !LiveController.isPlatform(LiveController.PlatformType.RTMP)) {
            contentView.addView(R.id.durec_noti_buttons, comment);
        }
        contentView.addView(R.id.durec_noti_buttons, tools);

        return contentView;
    }

    private static RemoteViews buildActionButton(Context context,
                                                 int iconRes,
                                                 PendingIntent action) {

        RemoteViews actionView = new RemoteViews(context.getPackageName(),
                R.layout.durec_noti_action_btn_layout);
        // The icon and the click intent go on the same view inside each button layout.
        actionView.setImageViewResource(com.calrevel.R.id.notification_action, iconRes);
        actionView.setOnClickPendingIntent(com.calrevel.R.id.notification_action, action);

        return actionView;
    }

    private static PendingIntent createActionIntent(Context context, String action) {

        Intent intent = new Intent(context, DuReceiver.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        // Lets the broadcast reach the app even if it is in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // The action's hash is the request code, so each action keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT reuses it on each rebuild.
        return PendingIntent.getBroadcast(context,
                action.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
