package com.dorvito.screen.recorder.ui.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.calrevel.R;
import com.dorvito.screen.recorder.DuReceiver;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * Holds a built Notification with the tag and id it must be posted under, plus an optional
 * callback run after it is shown. NotificationBuilder assembles it. createBuilder sets a delete
 * broadcast, icons and auto-cancel. createClickIntent wraps the caller's content intent in a
 * broadcast to DuReceiver that carries the id, tag and the target's class, flags and action as
 * extras. build then attaches the custom views. Both intents need a non-empty tag and an id other
 * than -1, otherwise IllegalArgumentException is thrown.
 */
public class TaggedNotification {

    public Notification notification;
    public int id;
    public String tag;
    public OnShownListener listener;

    public interface OnShownListener {

        void onShown();
    }

    public static class NotificationBuilder {

        private int id;
        private String tag;
        private CharSequence contentTitle;
        private Intent contentIntent;
        private Intent clearIntent;
        private RemoteViews contentView;
        /**
         * Used only for the click PendingIntent; the delete PendingIntent always uses 0.
         */
        private int requestCode = 0;
        /**
         * Default when setPendingFlags is not called.
         */
        private int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
        private RemoteViews bigContentView;
        private Context context;
        private OnShownListener listener;

        public NotificationBuilder(Context context, int id, String tag) {
            this.context = context;
            this.id = id;
            this.tag = tag;
        }

        /**
         * 标识为同一类型的通知
         */
        private Intent createIdentityIntent() {
            Logger.log("dnbir", "create pending intent , mId=" + id + ",mTag=" + tag);

            // Fails fast, since every broadcast built from this intent relies on the id and tag
            // extras to find its notification.
            if (id == -1 || TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException("Please set notification id&tag!");
            }
            Intent intent = new Intent();
            intent.putExtra("notification_id", id);
            intent.putExtra("notification_tag", tag);
            return intent;
        }

        /**
         * Returns null when createBuilder finds no small icon or when a NoSuchMethodError is
         * caught and reported. A missing content intent or content view throws
         * IllegalArgumentException instead, because only NoSuchMethodError is caught.
         */
        protected TaggedNotification build() {
            final NotificationCompat.Builder builder = createBuilder(context);
            if (builder != null) {
                if (contentTitle != null) builder.setContentTitle(contentTitle);
                builder.setContentIntent(createClickIntent(context));
                try {
                    Notification notification = builder.build();
                    // The custom views are assigned straight onto the built Notification, after
                    // builder.build() has run.
                    if (contentView != null) notification.contentView = contentView;
                    else throw new IllegalArgumentException("Notification contentView is null!");
                    if (bigContentView != null) notification.bigContentView = bigContentView;
                    // Replaces every flag set so far with FLAG_AUTO_CANCEL alone.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.when = System.currentTimeMillis();
                    TaggedNotification tag = new TaggedNotification();
                    tag.id = this.id;
                    tag.tag = this.tag;
                    tag.notification = notification;
                    tag.listener = this.listener;
                    return tag;
                } catch (NoSuchMethodError e) {
                    Analytics.reportException("录制或者截屏，创建通知异常:" + id, e);
                }
            }
            return null;
        }

        /**
         * 把目标Intent的组件类、flags和action写入extras
         */
        private void copyTargetInfo(Intent identifyIntent, Intent targetIntent) {
            // Only an explicit component can name a class; an implicit intent skips to the action.
            ComponentName componentName = targetIntent.getComponent();
            Logger.log("dnbir", "handleIntent,componentName=" + componentName);
            if (componentName != null) {
                Class<?> clazz = null;
                try {
                    clazz = Class.forName(componentName.getClassName());
                } catch (ClassNotFoundException e) {
                    // If the class cannot be loaded, no target_class or activity_flag extra is
                    // added.
                    e.printStackTrace();
                }
                if (clazz != null) {
                    // Class is Serializable, so the class itself travels as an extra.
                    identifyIntent.putExtra("target_class", clazz);
                    if (Activity.class.isAssignableFrom(clazz)) {
                        int flags = targetIntent.getFlags();
                        Logger.log("dnbir", "handleIntent,flags=" + flags);
                        identifyIntent.putExtra("activity_flag", flags);
                        // For activity targets the original flags are saved as activity_flag, then
                        // the target's flags are overwritten with the wrapper's flags.
                        targetIntent.setFlags(identifyIntent.getFlags());
                    }
                }
            }
            // The wrapper keeps its own fixed action, so the target's action is carried as an
            // extra.
            String action = targetIntent.getAction();
            if (action != null) {
                identifyIntent.putExtra("target_action", action);
            }
        }

        protected NotificationCompat.Builder createBuilder(Context context) {
            Intent deleteIntent = new Intent(context, DuReceiver.class);
            deleteIntent.setAction("com.dorvito.screen.recorder.NOTIFICATION_CLEAR_MANUALLY");
            // Keeps the delete PendingIntent of each id and tag pair distinct, since extras are not compared.
            deleteIntent.addCategory(tag + ":" + id);
            // fillIn always merges extras, so the id and tag end up on the delete intent;
            // FILL_IN_DATA only lets data be overwritten as well.
            deleteIntent.fillIn(createIdentityIntent(), Intent.FILL_IN_DATA);
            Intent clearIntent = this.clearIntent;
            if (clearIntent != null) {
                copyTargetInfo(deleteIntent, clearIntent);
                // When a clear intent is set, its class, flags and action are recorded first, then
                // its extras and data are merged.
                deleteIntent.fillIn(clearIntent, Intent.FILL_IN_DATA);
            }

            // build base notification bar
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // Request code 0 is shared by all delete intents; only the category above keeps them
            // apart.
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_ONE_SHOT));
            builder.setPriority(1000);
            // build large icon
            Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.AlertDialog_AppCompat)).getBitmap();
            if (icon != null) {
                builder.setLargeIcon(icon);
            }
            // build icon
            if(ResourceChecker.exists(com.dorvito.capturefree.recorder.R.drawable.durec_notification_icon)){
                builder.setSmallIcon(com.dorvito.capturefree.recorder.R.drawable.durec_notification_icon);
            }else if(ResourceChecker.exists(R.drawable.AlertDialog_AppCompat)){
                builder.setSmallIcon(R.drawable.AlertDialog_AppCompat);
            }
            else return null;

            // extra of building
            builder.setAutoCancel(true);
            return builder;
        }

        /**
         * 构建通知栏的pendingIntent。
         */
        protected PendingIntent createClickIntent(Context context) {
            // copy base info
            Intent shareIntent = new Intent(context, DuReceiver.class);
            // Clicks always go to DuReceiver first; the real target is only described in extras.
            shareIntent.setAction("com.dorvito.screen.recorder.NOTIFICATION_CLICK");
            shareIntent.fillIn(createIdentityIntent(), Intent.FILL_IN_DATA);

            // process target action
            Intent contentIntent = this.contentIntent;
            if (contentIntent == null) throw new IllegalArgumentException("Notification click intent is null!");
            // Unless the content intent carries delete_by_id_tag (as the scene-guide intent does),
            // the wrapper is marked with delete_by_type.
            if (contentIntent.getExtras() == null || !contentIntent.getExtras().containsKey("delete_by_id_tag")) {
                shareIntent.putExtra("delete_by_type", true);
            }
            copyTargetInfo(shareIntent, contentIntent);
            // Merges the content intent's extras and data; the wrapper's own action and component
            // stay as set above.
            shareIntent.fillIn(contentIntent, Intent.FILL_IN_DATA);

            // requestCode and pendingFlags come from the setters; the factories set them to the
            // notification id and FLAG_UPDATE_CURRENT.
            return PendingIntent.getBroadcast(context, requestCode, shareIntent, pendingFlags);
        }

        public NotificationBuilder setContentTitle(CharSequence title) {
            this.contentTitle = title;
            return this;
        }

        public NotificationBuilder setContentIntent(Intent intent) {
            this.contentIntent = intent;
            return this;
        }

        public NotificationBuilder setContentView(RemoteViews contentView) {
            this.contentView = contentView;
            return this;
        }

        public NotificationBuilder setBigContentView(RemoteViews contentView) {
            this.bigContentView = contentView;
            return this;
        }

        public NotificationBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public NotificationBuilder setPendingFlags(int flags) {
            this.pendingFlags = flags;
            return this;
        }

    }

}
