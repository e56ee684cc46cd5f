/*
 * Shows a one-time prompt to subscribe to a YouTube channel and relays shares to YouTube as a
 * local broadcast. promptSubscribe goes ahead only for the China flavor, only if the guide has not
 * been shown, and only when the YouTube app is installed. It then builds the dialog and, 300 ms
 * later, launches it through DialogActivity, records it as shown and reports the display. The
 * static dialog field holds the created dialog so the button can dismiss it, and it is cleared on
 * dismiss.
 */
package com.dorvito.screen.recorder.main.scene.subscribe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.main.settings.SettingItemFactory;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;

public class SubscribeGuide {
    /**
     * Set by DialogActivity's creation callback and set to null by the button or the dismiss
     * listener.
     */
    private static CustomDialog dialog;

    public static void promptSubscribe(Context context) {
        if (!FlavorHelper.shouldUseChinaFlavor(context)) {
            return;
        }

        if (LiveToolsPrefs.getInstance(context).isYtbSubscribeGuideShown()) {
            return;
        }

        if (!PackageUtils.isAppInstalled(context, "com.google.android.youtube")) {
            Logger.d("sbscrbgdmngr", "youtube is uninstall !");
            return;
        }

        View guideView = LayoutInflater.from(context).inflate(R.layout.durec_subscribe_guide_layout, null);
        // setContentWidth receives -1 here.
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context)
                .setTitle(null)
                .setView(guideView)
                .setCancelable(true)
                .setContentWidth(-1)
                .setPositiveButton(appstacks.message.R.string.TextAppearance_Design_Tab, (dialogInterface, i) -> {
                    // The button reports the click, dismisses and releases the dialog, and then
                    // opens the channel URL in the YouTube app.
                    reportSubscribeClick();
                            if (SubscribeGuide.dialog != null) {
                                SubscribeGuide.dialog.dismiss();
                                SubscribeGuide.dialog = null;
                            }
                            PackageUtils.openUrlInApp(context, "com.google.android.youtube", SettingItemFactory.getYoutubeChannelUrl(context));
                        })
                .setOnDismissListener(dialogInterface -> SubscribeGuide.dialog = null);

        new Handler().postDelayed(() -> {
            // The shown flag and the show report are written in the same delayed task as the
            // launch, not when promptSubscribe is called.
            DialogActivity.launch(context, builder, true, false, created -> SubscribeGuide.dialog = created, "Youtube订阅引导对话框");
            LiveToolsPrefs.getInstance(context).setYtbSubscribeGuideShown(true);
            reportSubscribeShow();
        }, 300);
    }


    public static void notifyShareToYoutube(Context context, String share_pkg) {
        Logger.d("sbscrbgdmngr", "notifyIfShareToYTB package = "+share_pkg);
        if (share_pkg == null && TextUtils.isEmpty(share_pkg) || context == null) {
            return;
        }

        // Only shares whose target is the YouTube app send "action_share_video_to_ytb", and
        // LocalBroadcastManager delivers it only to receivers in this process.
        if (share_pkg.equals("com.google.android.youtube")) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_share_video_to_ytb"));
        }
    }

    public static void reportSubscribeClick() {
        // Clicks and shows both log page "subscribe_channel"; the click event adds btn
        // "subscribe".
        Bundle bundle = new Bundle();
        bundle.putString("page", "subscribe_channel");
        bundle.putString("btn", "subscribe");
        Analytics.logBundle("click", bundle);
    }

    public static void reportSubscribeShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "subscribe_channel");
        Analytics.logBundle("show", bundle);
    }
}
