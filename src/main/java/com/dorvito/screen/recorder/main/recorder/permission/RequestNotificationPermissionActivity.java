/*
 * Asks for the app's notification permission and returns the outcome to the caller through a
 * static callback. start records the callback and launches the activity for a result with request
 * code 13, optionally tagging it with a type. The "function" type goes straight to the system
 * page; any other type first shows a guide dialog whose checkbox toggles a stored preference.
 * showSettings stamps the start time, and onActivityResult uses the elapsed time and the system
 * notification setting to choose quick return, denied or granted.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * 通知权限的管理
 */
public class RequestNotificationPermissionActivity extends BaseActivity {

    public interface NotificationPermissionCallback {
        void onGranted();

        void onDenied();

        void onQuickReturn();

        void onCannotStart();
    }

    /**
     * Set in start and cleared in finish, so no callback fires after the activity has finished.
     */
    private static NotificationPermissionCallback callback;
    private CheckBox checkBox;
    private String requestType;
    /**
     * Set when the settings page is opened; onActivityResult uses it to measure how soon the user
     * came back.
     */
    private long startTime;

    /**
     * Without a type no extra is added, so the guide dialog is shown first.
     */
    public static void start(Activity activity, NotificationPermissionCallback notificationPermissionCallback) {
        start(activity, null, notificationPermissionCallback);
    }

    public static void start(Activity activity, String type, NotificationPermissionCallback notificationPermissionCallback) {
        callback = notificationPermissionCallback;
        Intent intent = new Intent(activity, RequestNotificationPermissionActivity.class);
        if (!TextUtils.isEmpty(type)) {
            intent.putExtra("type", type);
        }
        activity.startActivityForResult(intent, 13);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the type check because it fills requestType from the intent.
        resetView();
        if (TextUtils.equals(requestType, "function")) {
            showSettings();
        } else {
            showGuideDialog(this);
        }
        PermissionReporter.reportNotiDialogShow();
    }

    @Override
    protected boolean shouldApplyTheme() {
        return false;
    }

    private void resetView() {
        Intent intent = getIntent();
        if (intent != null) {
            requestType = intent.getStringExtra("type");
        }
    }

    @TargetApi(23)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("ReqNonPermonAcity", "onActivityResult");
        if (requestCode == 13) {
            // Example: a result 120 ms after startTime counts as a quick return and skips the
            // permission check. A result after 5000 ms checks whether notifications are enabled
            // and reports denied or granted. A negative gap also goes to that check.
            long sub = System.currentTimeMillis() - startTime;
            if (sub >= 0 && sub <= 300) {
                if (callback != null) {
                    callback.onQuickReturn();
                }
                finish();
                return;
            } else if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                if (callback != null) {
                    callback.onDenied();
                }
            } else {
                if (callback != null) {
                    callback.onGranted();
                }
                PermissionReporter.reportRecordDetail("noti_permission_on");
            }
        }
        // Also reached for other request codes and after a denied or granted result.
        finish();
    }

    private void showGuideDialog(Context context) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText((String) null);
        View view = LayoutInflater.from(context).inflate(R.layout.durec_permission_guide_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_smile);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(getString(appstacks.message.R.string.Base_Widget_AppCompat_Light_ActionBar,
                getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
        View checkBoxGroup = view.findViewById(R.id.durec_noti_permission_guide_checkbox_group);
        checkBox = (CheckBox) view.findViewById(R.id.durec_noti_permission_guide_checkbox);
        // Flips the stored preference, not the checkbox's own state, then makes the checkbox match
        // the new value.
        checkBoxGroup.setOnClickListener(view1 -> {
            boolean enable = !AppPreferences.getInstance(this).isNamnpgEnabled();
            checkBox.setChecked(enable);
            AppPreferences.getInstance(this).setNamnpgEnabled(enable);
        });
        // A direct click on the checkbox is routed to the group, so both paths toggle the same
        // stored value.
        checkBox.setOnClickListener(view12 -> checkBoxGroup.performClick());
        dialog.setCustomView(view);
        dialog.setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showSettings();
                PermissionReporter.reportNotiDialogEnable(checkBox.isChecked());
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PermissionReporter.reportNotiDialogClose(checkBox.isChecked());
                if (callback != null) {
                    callback.onDenied();
                }
                finish();
            }
        });
        dialog.show();
        PermissionReporter.reportRecordDetail("noti_permission_show");
    }

    private void showSettings() {
        startTime = System.currentTimeMillis();
        PermissionReporter.reportRecordDetail("noti_permission_ok");
        // A positive return means the page opened. A value of 1 is treated as an immediate return
        // and finishes now; any other positive value waits for onActivityResult.
        int type = PermissionGuideProvider.getCurrentGuide().openNotificationPermissionPage(this);
        Logger.d("ReqNonPermonAcity", "type:" + type);
        if (type > 0) {
            if (type == 1) {
                if (callback != null) {
                    callback.onQuickReturn();
                }
                finish();
                return;
            }
            return;
        }
        // Zero or negative means the page could not open: the method reports onCannotStart, logs
        // the failure, calls setAsnPromptShown(false) and closes.
        if (callback != null) {
            callback.onCannotStart();
        }
        PermissionReporter.reportRecordDetail("noti_permission_cannot_start");
        String message = "通知授权页面无法打开";
        PermissionReporter.reportException(message, null);
        AppPreferences.getInstance(this).setAsnPromptShown(false);
        finish();
    }

    @Override
    public void finish() {
        // Clearing the callback after super.finish still lets any callback invoked before a finish
        // call reach the caller.
        super.finish();
        callback = null;
    }

    @Override
    public String getActivityAlias() {
        return "requestNotificationPermissionActivity";
    }
}
