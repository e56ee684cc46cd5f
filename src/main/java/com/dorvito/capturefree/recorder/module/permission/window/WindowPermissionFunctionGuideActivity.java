/*
 * Asks the user, in a dialog over this activity, to enable the floating window permission, using a
 * message chosen by the device ROM. onCreate sets the layout, clears fullscreen, then builds and
 * shows the dialog in applyStoredLocale and reports the show. Confirming reports the choice,
 * launches WindowPermissionActivity with a callback that handles each outcome here, then dismisses
 * the dialog. Because every dismissal finishes the activity, this screen lasts exactly as long as
 * the dialog.
 */
package com.dorvito.capturefree.recorder.module.permission.window;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.permission.window.WindowPermissionActivity;
import com.dorvito.capturefree.recorder.base.permission.window.WindowPermissionActivity.WindowPermissionCallback;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.miui.PermissionGuide;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.recorder.permission.PermissionReporter;
import com.dorvito.screen.recorder.main.recorder.permission.RequestPermissionFailureActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;

public class WindowPermissionFunctionGuideActivity extends BaseActivity {

    /**
     * Outside an Activity context, the new-task flag is required for startActivity to work.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, WindowPermissionFunctionGuideActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_window_permission_guide_layout);
        // Clearing FLAG_FULLSCREEN lets the status bar show behind the dialog.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applyStoredLocale();
        PermissionReporter.reportFloatingDialogShow();
    }

    private void applyStoredLocale() {
        // The dialog is built from buildGuideView and has no title. Its dismiss listener finishes
        // the activity, so dismissing the dialog by any means ends the activity.
        CustomDialog dialog = new CustomDialog.DialogBuilder(this)
                .setTitle(null)
                .setView(buildGuideView(this))
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionReporter.reportFloatingDialogEnable();
                        // The "dialog" label tells WindowPermissionActivity this request came from
                        // the dialog, in contrast to the "page" label the app-launch guide passes.
                        WindowPermissionActivity.launch(WindowPermissionFunctionGuideActivity.this, new WindowPermissionCallback() {
                            @Override
                            public void onRequestGrant() {
                                PermissionGuide guide = PermissionGuideProvider.getCurrentGuide();
                                // When the ROM guide needs a manual return after the grant, the
                                // MiUI overlay is started to instruct the user.
                                if (guide.needsManualReturn()) {
                                    MiUIWindowPermissionFloatGuideActivity.start(WindowPermissionFunctionGuideActivity.this);
                                }
                            }

                            @Override
                            public void onRequestDenied() {
                                // On denial the app float window is launched with false, and a
                                // long toast suggests retrying the feature.
                                DuRecorderModules.launchAppFloatWindow(WindowPermissionFunctionGuideActivity.this, false);
                                ToastUtils.showLong(R.string.durec_enable_pop_window_retry_feature);
                            }

                            // A cancelled request is ignored: no toast and no further screen.
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onRequestEnd() {
                                ToastUtils.showLong(R.string.durec_enable_pop_window_retry_feature);
                            }

                            @Override
                            public void onRequestError() {
                                // On error, the failure screen opens with type 2 and the afw
                                // prompt flag is reset to false.
                                RequestPermissionFailureActivity.startWithType(WindowPermissionFunctionGuideActivity.this, 2);
                                AppPreferences.getInstance(WindowPermissionFunctionGuideActivity.this).setAfwPromptShown(false);
                            }
                        }, "dialog");
                        // Dismissing triggers the listener that finishes this activity while the
                        // permission request is still in progress. The outcome handlers above
                        // still use this activity as their context.
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(dialog1 -> finish())
                .create();
        dialog.show();
    }

    private View buildGuideView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent creates a detached view, which the dialog then hosts.
        View dialogView = inflater.inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iconView = (ImageView) dialogView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.durec_emoji_smile);
        // The emoji layout's own title is hidden, leaving only the icon and the message.
        dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = (TextView) dialogView.findViewById(R.id.emoji_message);
        messageView.setText(buildGuideMessage(context));
        return dialogView;
    }

    /**
     * Picks the message by ROM name: "xiaomi" gets the MIUI text, "oppo" gets the float window
     * prompt, and anything else, including a null name, gets the generic overlay tip. Each message
     * is formatted with the app name.
     */
    private String buildGuideMessage(Context context) {
        String appName = context.getString(R.string.app_name);
        PermissionGuide guide = PermissionGuideProvider.getCurrentGuide();
        final String romName = guide.getRomName();
        if (TextUtils.equals(romName, "xiaomi")) {
            return context.getString(R.string.durec_miui_alert_perm_msg, appName);
        }
        if (TextUtils.equals(romName, "oppo")) {
            return context.getString(R.string.durec_turn_on_float_window_permission_prompt, appName);
        }
        return context.getString(R.string.durec_request_draw_overlay_permission_new_tip, appName);
    }

    @Override
    public String getActivityAlias() {
        return "WindowPermissionFunctionGuideActivity";
    }
}
