/*
 * Creates ready-to-post TaggedNotifications. The scene-guide notification uses an inline
 * BaseNotification whose text comes from the given title. Its id comes from NotificationIds under
 * the "SCENE_GUIDE" tag, so several guides can be shown at once. The screenshot notification uses
 * a fixed id and tag and three action buttons, and is built through ContentBuilder. ContentBuilder
 * turns its collected fields into a BaseNotification and passes the resulting normal and big views
 * to TaggedNotification.NotificationBuilder.
 */
package com.dorvito.screen.recorder.ui.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import appstacks.message.R;

import com.dorvito.screen.recorder.DuReceiver;

public class NotificationFactory {

    /**
     * The title is used both as the system title and as the layout's content text. The layout's
     * own title view is hidden because ContentData.title stays null.
     */
    public static TaggedNotification createSceneGuideNotification(Context context, String title, String type) {
        final Resources res = context.getResources();
        BaseNotification<String> spec = new BaseNotification<String>(context,title) {
            @Override
            public Intent getIntent() {
                Intent intent = new Intent(context, DuReceiver.class);
                intent.setAction("com.dorvito.screen.recorder.action.SCENE_GUIDE_CLICK");
                intent.putExtra("type", type);
                intent.putExtra("from", "scene_guide");
                // With this extra present, a click clears only this notification, by its id and tag.
                intent.putExtra("delete_by_id_tag", true);
                return intent;
            }

            @Override
            public ContentData buildContent(Context context, String data) {
                ContentData cd = new ContentData();
                // Allows the guide text two lines instead of the default one.
                cd.maxLines = 2;
                cd.content = new SpannableStringBuilder(data);
                cd.smallButtonText = res.getString(R.string.TextAppearance_AppCompat_Widget_ActionBar_Subtitle);
                return cd;
            }
        };
        // For this tag, ids count down from Integer.MAX_VALUE - 1: the first guide gets 2147483646
        // and a second one 2147483645.
        int id = NotificationIds.nextId("SCENE_GUIDE");
        // The id is also the request code, so each guide's click PendingIntent is separate from
        // the others.
        TaggedNotification.NotificationBuilder builder = new TaggedNotification.NotificationBuilder(context, id, "SCENE_GUIDE");
        // No big view is set, so the guide has only the collapsed layout.
        builder.setContentTitle(title).setContentIntent(spec.getIntent()).setContentView(spec.createRemoteViews()).setRequestCode(id).setPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        return builder.build();
    }

    /**
     * 构建截图通知
     */
    public static TaggedNotification createScreenshotNotification(Context context, Bitmap bitmap, String imagePath) {
        // One bundle carrying the file path is shared by the click intent and all three buttons.
        // Each broadcast stores it under its own action string.
        Bundle bundle = new Bundle();
        bundle.putString("file_path", imagePath);

        BaseNotification.ActionButton shareBtn = new BaseNotification.ActionButton();
        shareBtn.iconRes = com.dorvito.capturefree.recorder.R.drawable.durec_noti_share_icon_selector;
        shareBtn.action = "com.dorvito.screen.screenshot.notification.SHARE_SCREENSHOT";
        shareBtn.extras = bundle;

        BaseNotification.ActionButton editBtn = new BaseNotification.ActionButton();
        editBtn.iconRes = com.dorvito.capturefree.recorder.R.drawable.durec_noti_edit_icon_selector;
        editBtn.action = "com.dorvito.screen.screenshot.notification.EDIT_SCREENSHOT";
        editBtn.extras = bundle;

        BaseNotification.ActionButton deleteBtn = new BaseNotification.ActionButton();
        deleteBtn.iconRes = com.dorvito.capturefree.recorder.R.drawable.durec_noti_delete_icon_selector;
        deleteBtn.action = "com.dorvito.screen.screenshot.notification.DELETE_SCREENSHOT";
        deleteBtn.extras = bundle;

        // Because the id and tag are fixed, posting a newer screenshot notification replaces the
        // one already shown.
        return new ContentBuilder(context)
                .setNotificationId(203)
                .setTag("203_")
                .setLargeIcon(bitmap)
                .setLargeImage(bitmap)
                .setTitleRes(com.dorvito.capturefree.recorder.R.string.durec_recorder_screenshot_noti_title)
                .setContentRes(com.dorvito.capturefree.recorder.R.string.durec_recorder_screenshot_noti_sub_title)
                .setButtonRes(R.string.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2)
                .setAction("com.dorvito.screen.screenshot.notification.WATCH_SCREENSHOT")
                .setExtras(bundle)
                .setShowPlay(false).setShowCorner(true)
                .setActions(new BaseNotification.ActionButton[]{shareBtn, editBtn, deleteBtn})
                .build();
    }

    /**
     * 静态类
     */
    public static class ContentBuilder {
        /**
         * titleRes, contentRes and buttonRes default to 0, but build resolves all three with
         * getString, so each must be set to a real string resource.
         */
        private Context context;
        private Bitmap largeIcon;
        private int notificationId;
        private String tag;
        private int titleRes;
        private int contentRes;
        private int buttonRes;
        private boolean showPlay;
        private String action;
        private Bundle extras;
        private Bitmap largeImage;
        private boolean showCorner;
        private BaseNotification.ActionButton[] actions;

        public ContentBuilder(Context context) {
            this.context = context;
        }

        public ContentBuilder setNotificationId(int notificationId) {
            this.notificationId = notificationId;
            return this;
        }

        public ContentBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ContentBuilder setLargeIcon(Bitmap bitmap) {
            this.largeIcon = bitmap;
            return this;
        }

        public ContentBuilder setLargeImage(Bitmap bitmap) {
            this.largeImage = bitmap;
            return this;
        }

        public ContentBuilder setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public ContentBuilder setContentRes(int contentRes) {
            this.contentRes = contentRes;
            return this;
        }

        public ContentBuilder setButtonRes(int buttonRes) {
            this.buttonRes = buttonRes;
            return this;
        }

        public ContentBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public ContentBuilder setExtras(Bundle bundle) {
            this.extras = bundle;
            return this;
        }

        public ContentBuilder setShowPlay(boolean showPlay) {
            this.showPlay = showPlay;
            return this;
        }

        public ContentBuilder setShowCorner(boolean showCorner) {
            this.showCorner = showCorner;
            return this;
        }

        public ContentBuilder setActions(BaseNotification.ActionButton[] actions) {
            this.actions = actions;
            return this;
        }

        /**
         * Freezes the collected fields into a BaseNotification and hands its click intent, normal
         * view and big view to a NotificationBuilder with the chosen id and tag.
         */
        public TaggedNotification build() {
            final Resources resources = context.getResources();
            // The data argument is null because the content comes from this builder's fields,
            // which the inline class reads directly.
            BaseNotification<Object> spec = new BaseNotification<Object>(context,null) {
                @Override
                public Intent getIntent() {
                    Intent intent = new Intent(context, DuReceiver.class);
                    intent.setAction(action);
                    // The extras go under a key equal to the action, the same layout the button
                    // broadcasts use.
                    intent.putExtra(action, extras);
                    // setPackage limits delivery of the broadcast to this app's package.
                    intent.setPackage(context.getPackageName());
                    return intent;
                }

                @Override
                public ContentData buildContent(Context context, Object data) {
                    ContentData cd = new ContentData();
                    cd.icon = largeIcon;
                    cd.maxLines = 2;
                    cd.title = new SpannableStringBuilder(resources.getString(titleRes));
                    cd.content = new SpannableStringBuilder(resources.getString(contentRes));
                    cd.smallButtonText = resources.getString(buttonRes);
                    cd.showPlay = showPlay;
                    cd.showCorner = showCorner;
                    // big content
                    cd.largeImage = largeImage;
                    cd.buttons = actions;
                    return cd;
                }
            };
            TaggedNotification.NotificationBuilder builder = new TaggedNotification.NotificationBuilder(context, notificationId, tag);
            // The title string is resolved twice: once here for the system title and once inside
            // buildContent for the custom layout.
            builder.setContentTitle(resources.getString(titleRes))
                    .setContentIntent(spec.getIntent())
                    .setContentView(spec.createRemoteViews())
                    .setBigContentView(spec.createBigRemoteViews())
                    .setRequestCode(notificationId).setPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT);
            return builder.build();
        }
    }

}
