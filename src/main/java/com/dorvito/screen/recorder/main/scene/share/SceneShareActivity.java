/*
 * Shows a share-this-app prompt as a dialog over an activity that sets no content view of its own,
 * and ends the activity whenever that dialog is dismissed. onCreate stores the caller's source tag
 * and builds the dialog. resetView then wires the dialog's views, and updateShareIcons reveals an
 * icon for each installed target app of the current flavor, so either the icon row or a single
 * share button appears. Every click either sends text straight to one package, opens the general
 * text share, or only closes. The click then dismisses the dialog, and shares are reported to
 * Analytics under a key prefixed by the source.
 */
package com.dorvito.screen.recorder.main.scene.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.PackageUtils;

public class SceneShareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Value of the "form" extra. reportShare builds a non-empty key only for "dialog" or
     * "setting", so any other value or a missing extra logs an empty suffix.
     */
    private String source;
    /**
     * Created once per onCreate. Its dismiss listener is what finishes the activity.
     */
    private Dialog dialog;
    /**
     * Assigned in resetView before updateShareIcons runs, because that method sets their
     * visibility and backgrounds.
     */
    private ImageView firstShareIcon;
    private ImageView secondShareIcon;
    private ImageView thirdShareIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            source = intent.getStringExtra("form");
        }
        // Builds and shows the dialog, which is all the user sees of this activity.
        applyStoredLocale();
    }

    private void applyStoredLocale() {
        dialog = new Dialog(this, R.style.DurecTheme_CustomDialog);
        dialog.setContentView(R.layout.durec_scene_share_layout);
        // Views are found and wired before show(), so icon visibility is already decided when the
        // dialog first draws.
        resetView();
        // An outside tap dismisses the dialog, and through the listener below it also finishes the
        // activity.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal path (outside tap, back, or any click via showSettings) ends the
                // activity, so no empty screen is left behind.
                finish();
            }
        });
        dialog.show();
    }

    private void resetView() {
        ImageView close = (ImageView) dialog.findViewById(R.id.durec_scene_share_close);
        TextView msg = (TextView) dialog.findViewById(R.id.durec_scene_share_msg);
        // The message's single format argument is the same string resource that the share text
        // uses as its app name.
        msg.setText(getString(R.string.durec_scene_share_msg,
                getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
        View moreAppLayout = dialog.findViewById(R.id.durec_scene_share_more_app_layout);
        firstShareIcon = (ImageView) dialog.findViewById(R.id.durec_scene_share_first);
        secondShareIcon = (ImageView) dialog.findViewById(R.id.durec_scene_share_second);
        thirdShareIcon = (ImageView) dialog.findViewById(R.id.durec_scene_share_third);
        View moreApp = dialog.findViewById(R.id.durec_scene_share_more_app);
        TextView shareBtn = (TextView) dialog.findViewById(R.id.durec_scene_share_btn);
        // Must run after the three icon fields are assigned above. If any target is installed, the
        // icon row with its more-apps entry is made visible; otherwise only the plain share button
        // is.
        boolean hasApp = updateShareIcons();
        if (hasApp) {
            moreAppLayout.setVisibility(View.VISIBLE);
        } else {
            shareBtn.setVisibility(View.VISIBLE);
        }
        // All six views share this activity as listener, and onClick tells them apart by id.
        close.setOnClickListener(this);
        firstShareIcon.setOnClickListener(this);
        secondShareIcon.setOnClickListener(this);
        thirdShareIcon.setOnClickListener(this);
        moreApp.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
    }

    private void showSettings() {
        // The dismiss listener finishes the activity. The isShowing check stops a second call,
        // such as from onBackPressed, from dismissing again.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Each slot maps to a package chosen by flavor, and this matches the icon drawable that
        // updateShareIcons put in the same slot under the same flavor check.
        if (v.getId() == R.id.durec_scene_share_first) {
            shareToApp(FlavorHelper.shouldUseChinaFlavor(this) ?
                    "com.facebook.katana" : "com.tencent.mm");
        } else if (v.getId() == R.id.durec_scene_share_second) {
            shareToApp(FlavorHelper.shouldUseChinaFlavor(this) ?
                    "com.whatsapp" : "com.tencent.mobileqq");
        } else if (v.getId() == R.id.durec_scene_share_third) {
            shareToApp(FlavorHelper.shouldUseChinaFlavor(this) ?
                    "com.twitter.android" : "com.sina.weibo");
        } else if (v.getId() == R.id.durec_scene_share_more_app) {
            // More-apps hands the text to MediaLauncher.shareText and also logs the click. The
            // plain share button does the same without the click event.
            unregisterQuitReceiver();
            reportMoreAppsClick();
        } else if (v.getId() == R.id.durec_scene_share_btn) {
            unregisterQuitReceiver();
        }
        // Runs for every click, including close, so any tap ends the prompt.
        showSettings();
    }

    private void shareToApp(String packageName) {
        // The intent is fired first, and a report follows only when PackageUtils.findShareTarget
        // gives a non-empty name. The local source hides the field, which reportShare still reads.
        sendShareIntent(this, packageName);
        String source = PackageUtils.findShareTarget(this, packageName);
        if (!TextUtils.isEmpty(source)) {
            reportShare(source);
        }
    }

    private void unregisterQuitReceiver() {
        // Builds the share text from the app name and PackageUtils.getAppLink, then hands it to
        // MediaLauncher.shareText. The callback reports whatever target the user picked.
        String appName = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        final String appLink = PackageUtils.getAppLink(this);
        final String content = getString(R.string.durec_share_app_content, appName, appLink);
        MediaLauncher.shareText(getApplicationContext(), content, new ShareDialog.ShareCallback() {
            @Override
            public void onShared(String target, String packageName, String name) {
                reportShare(target);
            }

            @Override
            public String transformPath(String path, String packageName) {
                // For this one package only the link is returned in place of the path. Every other
                // package gets the path unchanged.
                if ("com.facebook.orca".equals(packageName)) {
                    return appLink;
                }
                return path;
            }

            // Cancelling the share is not reported.
            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Shows the icons of the installed share targets; returns true if at least one is installed.
     */
    private boolean updateShareIcons() {
        // The flavor check picks which three packages are probed, and the slot order matches the
        // branches in onClick. An installed package makes its slot visible with its own
        // background, and uninstalled ones are left untouched. For example, with only the
        // second-slot package installed, the method returns true and shows just the second icon.
        if (FlavorHelper.shouldUseChinaFlavor(this)) {
            boolean hasFacebook = PackageUtils.isPackageInstalled(this, "com.facebook.katana");
            boolean hasWhatsApp = PackageUtils.isPackageInstalled(this, "com.whatsapp");
            boolean hasTwitter = PackageUtils.isPackageInstalled(this, "com.twitter.android");
            if (hasFacebook) {
                firstShareIcon.setVisibility(View.VISIBLE);
                firstShareIcon.setBackgroundResource(R.drawable.durec_icon_facebook_selector);
            }
            if (hasWhatsApp) {
                secondShareIcon.setVisibility(View.VISIBLE);
                secondShareIcon.setBackgroundResource(R.drawable.durec_icon_whatsapp_selector);
            }
            if (hasTwitter) {
                thirdShareIcon.setVisibility(View.VISIBLE);
                thirdShareIcon.setBackgroundResource(R.drawable.durec_twitter_icon);
            }
            return hasFacebook || hasWhatsApp || hasTwitter;
        } else {
            boolean hasWeChat = PackageUtils.isPackageInstalled(this, "com.tencent.mm");
            boolean hasQQ = PackageUtils.isPackageInstalled(this, "com.tencent.mobileqq");
            boolean hasWeibo = PackageUtils.isPackageInstalled(this, "com.sina.weibo");

            if (hasWeChat) {
                firstShareIcon.setVisibility(View.VISIBLE);
                firstShareIcon.setBackgroundResource(R.drawable.durec_icon_wechat_selector);
            }
            if (hasQQ) {
                secondShareIcon.setVisibility(View.VISIBLE);
                secondShareIcon.setBackgroundResource(R.drawable.durec_icon_qq_selector);
            }
            if (hasWeibo) {
                thirdShareIcon.setVisibility(View.VISIBLE);
                thirdShareIcon.setBackgroundResource(R.drawable.durec_icon_weibo_selector);
            }
            return hasWeChat || hasQQ || hasWeibo;
        }
    }

    private void sendShareIntent(Context context, String packageName) {
        // Sends the text straight to one package via setPackage, skipping any chooser. If that
        // package has no matching activity, startActivity throws and the exception is swallowed,
        // so the click just closes the prompt.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        String appName = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.durec_share_app_content, appName,
                PackageUtils.getAppLink(context)));
        intent.setPackage(packageName);
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // Dismisses the dialog if it is still up before the default back handling runs.
        showSettings();
        super.onBackPressed();
    }

    private void reportShare(String target) {
        // Example: source "setting" and target "x" give "settings_x"; an unknown source keeps the
        // empty string.
        String suffix = "";
        if (TextUtils.equals(source, "dialog")) {
            suffix = "dialog_" + target;
        } else if (TextUtils.equals(source, "setting")) {
            suffix = "settings_" + target;
        }
        Analytics.logKeyValue("settings_details", "share_app", suffix);
    }

    private void reportMoreAppsClick() {
        Analytics.logKeyValue("settings_details", "share_moreapps", null);
    }

    @Override
    public String getActivityAlias() {
        // Fixed alias string returned to BaseActivity.
        return "应用分享弹窗";
    }
}
