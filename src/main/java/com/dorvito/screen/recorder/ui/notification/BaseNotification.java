package com.dorvito.screen.recorder.ui.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuReceiver;
import com.dorvito.screen.recorder.utils.BitmapUtils;

/**
 * Builds custom notification layouts from the ContentData a subclass returns. Each
 * createRemoteViews or createBigRemoteViews call asks buildContent for content from the stored
 * context and data. fillViews then applies the shared parts (icon, title, content, small button
 * text and play mark) to the chosen layout. The big view also shows an optional large image and a
 * row of action buttons, each firing its own broadcast to DuReceiver. getIntent returns null
 * unless a subclass overrides it.
 */
public abstract class BaseNotification<T> implements NotificationSpec {

    private Context context;
    private T data;

    public BaseNotification(Context context,T data) {
        this.context = context;
        this.data = data;
    }

    /**
     * 创建缩略的通知视图
     */
    @Override
    public RemoteViews createRemoteViews() {
        // buildContent runs again for every view created, so the normal and big views each get
        // their own ContentData.
        ContentData contentData = buildContent(context,data);
        RemoteViews normalView = new RemoteViews(context.getPackageName(), R.layout.durec_cust_notic_normal_layout);
        fillViews(normalView, contentData);
        return normalView;
    }

    /**
     * 创建完全的通知视图
     */
    public RemoteViews createBigRemoteViews() {
        ContentData contentData = buildContent(context,data);
        // Uses a different layout from the collapsed view, then fills the same shared parts into
        // it.
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.durec_recorder_noti_layout);
        fillViews(bigView,contentData);

        //add big content view
        bigView.removeAllViews(R.id.buttons);
        if (contentData.largeImage != null) {
            bigView.setImageViewBitmap(R.id.durec_cn_large_image, contentData.largeImage);
            bigView.setViewVisibility(R.id.durec_cn_large_image, View.VISIBLE);
        } else bigView.setViewVisibility(R.id.durec_cn_large_image, View.GONE);

        // A null or empty buttons array adds no buttons.
        if (contentData.buttons != null && contentData.buttons.length > 0) for (ActionButton button : contentData.buttons) {
            bigView.addView(R.id.buttons, createActionButton(context, button.iconRes, createBroadcast(context, button.action, button.extras)));
        }
        return bigView;
    }

    private void fillViews(RemoteViews remoteViews,ContentData contentData){
        // image
        if (contentData.icon != null) {
            Resources res = context.getResources();
            // The bitmap is resized and rounded by BitmapUtils.scaleRound, using two dimension
            // offsets and one dimension from resources.
            Bitmap icon = BitmapUtils.scaleRound(contentData.icon,
                    res.getDimensionPixelOffset(com.calrevel.R.dimen.separate),
                    res.getDimensionPixelOffset(com.calrevel.R.dimen.separate),
                    res.getDimension(com.calrevel.R.dimen.select_dialog_listview));
            // If scaling returns null, the image view keeps its layout image but is still made
            // visible.
            if (icon != null) remoteViews.setImageViewBitmap(R.id.durec_cn_icon, icon);
            remoteViews.setViewVisibility(R.id.durec_cn_icon, View.VISIBLE);
            // The corner mark is only set when an icon is given; otherwise it keeps the layout's
            // own visibility.
            remoteViews.setViewVisibility(R.id.durec_cn_corner_mark, contentData.showCorner ? View.VISIBLE : View.GONE);
        }
        // title
        if (contentData.title == null) remoteViews.setInt(R.id.durec_cn_title, "setVisibility", View.GONE);
        else remoteViews.setTextViewText(R.id.durec_cn_title, contentData.title);

        // content
        if (contentData.content == null) remoteViews.setInt(R.id.durec_cn_content, "setVisibility", View.GONE);
        else {
            remoteViews.setTextViewText(R.id.durec_cn_content, contentData.content);
            // maxLines defaults to 1 in ContentData, so content stays single-line unless
            // buildContent raises it.
            remoteViews.setInt(R.id.durec_cn_content, "setMaxLines", contentData.maxLines);
        }

        // small text
        if (contentData.smallButtonText == null) remoteViews.setInt(R.id.durec_cn_small_button, "setVisibility", View.GONE);
        else remoteViews.setTextViewText(R.id.durec_cn_small_button, contentData.smallButtonText);

        // play
        remoteViews.setViewVisibility(R.id.durec_cn_play, contentData.showPlay ? View.VISIBLE : View.GONE);
    }

    /**
     * Inflates one action button layout, then sets its icon and click PendingIntent.
     */
    private RemoteViews createActionButton(Context context, int res, PendingIntent intent) {
        RemoteViews button = new RemoteViews(context.getPackageName(), R.layout.durec_noti_action_btn_layout);
        button.setImageViewResource(com.calrevel.R.id.notification_action, res);
        button.setOnClickPendingIntent(com.calrevel.R.id.notification_action, intent);
        return button;
    }

    private PendingIntent createBroadcast(Context context,String action, Bundle extras) {
        Intent intent = new Intent(context, DuReceiver.class);
        intent.setAction(action);
        // The whole extras Bundle is stored under a key equal to the action string, not merged
        // into the intent's extras.
        intent.putExtra(action, extras);
        intent.setPackage(context.getPackageName());
        // The request code is action.hashCode(), so each action has its own PendingIntent. With
        // FLAG_UPDATE_CURRENT, a later notification using the same action replaces the extras of
        // the earlier one.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    public Intent getIntent() {
        return null;
    }

    public abstract ContentData buildContent(Context context,T data);

    /**
     * Content for one notification view. A null title, content or small button text hides its
     * view, a null icon skips the icon step, and a null largeImage hides the big image.
     */
    public static class ContentData {
        public Bitmap icon;
        public SpannableStringBuilder title;
        public SpannableStringBuilder content;
        public String smallButtonText;
        public boolean showPlay;
        public boolean showCorner;
        // big view
        public Bitmap largeImage;
        public ActionButton[] buttons;
        public int maxLines = 1;
    }

    /**
     * One big-view button: a drawable for its icon and the action and extras of the broadcast it
     * sends.
     */
    public static class ActionButton {
        public int iconRes;
        public String action;
        public Bundle extras;
    }

}
