/*
 * Shows a prompt asking for notification-listener access, then opens the system settings page and
 * guides the user there. start stores the caller's callback in a static field and launches the
 * activity with the prompt text and a low-memory flag; onCreate checks the text and shows the
 * dialog. Confirming registers a one-shot service callback, opens listener settings, watches the
 * home key and, after a 200 delay, shows a floating guide window. The activity then finishes and
 * reports onGranted. Each step logs an analytics event whose source string depends on the
 * low-memory flag.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.DuNotificationListenerService;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.PermissionGuideWindow;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.BackKeyMonitor;
import com.dorvito.screen.recorder.utils.DeviceUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

/**
 * 通知使用权限引导界面
 */
public class RequestNotiAccessPermissionActivity extends BaseActivity {
    /**
     * Static so that start can hand it to the new instance; a later start replaces it, and
     * onDestroy clears it.
     */
    private static NotiAccessCallback callback;
    /**
     * Stays null until the delayed task in resetView runs; it is dismissed when the service
     * reports ready or when the home key is pressed.
     */
    private PermissionGuideWindow floatingWindow;

    public interface NotiAccessCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * A non-Activity context has no task to join, so FLAG_ACTIVITY_NEW_TASK is added. The extra
     * keys "text" and "lowmem" must match the keys read in onCreate.
     */
    public static void start(Context context, String text, boolean isLowMemory, NotiAccessCallback notiAccessCallback) {
        callback = notiAccessCallback;
        Intent intent = new Intent(context, RequestNotiAccessPermissionActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("text", text);
        intent.putExtra("lowmem", isLowMemory);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String importantText = intent.getStringExtra("text");
        boolean isLowMemory = intent.getBooleanExtra("lowmem", false);
        // A blank message also ends the activity: for example "   " trims to length 0, so the
        // activity finishes before any dialog or analytics event.
        if (importantText == null || importantText.trim().length() <= 0) {
            finish();
            return;
        }
        showDialog(importantText, isLowMemory);
    }

    @Override
    protected void onDestroy() {
        // Stops the home-key monitor that showSettings started under the same "rnapa" tag, which
        // is also this activity's alias.
        BackKeyMonitor.stop(this, "rnapa");
        super.onDestroy();
        callback = null;
    }


    private void resetView() {
        // The window is built with the application context, while its content is inflated from
        // this activity.
        ThreadUtils.postDelayed(new Runnable() {
            public void run() {
                floatingWindow = new PermissionGuideWindow(getApplicationContext());
                floatingWindow.setGravity(Gravity.BOTTOM);
                floatingWindow.setContent(createGuideView(RequestNotiAccessPermissionActivity.this));
                floatingWindow.setHint(getString(R.string.durec_usage_permission_guide_hint,
                        getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
                floatingWindow.show();
            }
        }, 200);
    }

    private View createGuideView(Context context) {
        View container = LayoutInflater.from(context).inflate(R.layout.durec_noti_access_guidance, null);
        View switchView = container.findViewById(R.id.icon_state_switch);
        switchView.setVisibility(View.VISIBLE);
        View stateView = container.findViewById(R.id.text_state);
        stateView.setVisibility(View.GONE);
        return container;
    }

    private void showSettings() {
        // On the home key, checks whether listener access is now enabled and shows a long toast if
        // it is not. It then dismisses the guide window if one exists; returning true marks the
        // key as handled.
        BackKeyMonitor.start(this, "rnapa", new BackKeyMonitor.HomeKeyListener() {
            @Override
            public boolean onHomeKeyClicked() {
                Activity activity = RequestNotiAccessPermissionActivity.this;
                boolean isListenerEnable = DuNotificationListenerService.ListenerHelper.isListenerEnabled(activity);
                if (!isListenerEnable) {
                    ToastUtils.showLong(activity, getString(R.string.durec_open_notification_access_fail,
                            getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
                }
                if (floatingWindow != null) {
                    floatingWindow.dismiss();
                }
                return true;
            }
        });
    }

    /**
     * Order matters: the service callback is registered before the settings page opens, so it is
     * in place when access is turned on there. Home-key monitoring and the delayed guide window
     * follow.
     */
    private void unregisterQuitReceiver() {
        DuNotificationListenerService.setListener(new DuNotificationListenerService.ListenerCallback() {
            // Clears its own registration first, so it fires only once. It then starts
            // HomeActivity with "localVideos", dismisses the guide and logs the source.
            public void onReady() {
                DuNotificationListenerService.setListener(null);
                HomeActivity.start(getApplicationContext(), "localVideos");
                if (floatingWindow != null) {
                    floatingWindow.dismiss();
                }
                //保存权限开启的来源
                Analytics.logKeyValue("settings_details", "noti_access_opened", "splash");
            }
        });
        DuNotificationListenerService.ListenerHelper.openListenerSettings(this);
        showSettings();
        resetView();
    }

    private void showDialog(final String confirmMessage, final boolean isLowMemory) {
        View content = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView emojiIcon = (ImageView) content.findViewById(R.id.emoji_icon);
        emojiIcon.setImageResource(R.drawable.durec_notification_perm_guidance_icon);
        View emojiTitle = content.findViewById(R.id.emoji_title);
        emojiTitle.setVisibility(View.GONE);
        TextView messageView = (TextView) content.findViewById(R.id.emoji_message);
        messageView.setText(confirmMessage);

        CustomDialog dialog = new CustomDialog.DialogBuilder(this)
                .setTitleText(null)
                .setCanceledOnTouchOutside(true)
                .setCustomView(content)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ToastUtils.showLong(getString(R.string.durec_open_notification_access_fail,
                                getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
                        //保存权限开启的来源
                        Analytics.logKeyValue("settings_details", "noti_access_close", "outside");
                        finish();
                    }
                })
                .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback is still set here because it is cleared only in onDestroy.
                        // onGranted fires as soon as the user confirms; listener access is checked
                        // only in the home-key handler.
                        dialog.dismiss();
                        unregisterQuitReceiver();
                        //保存权限开启的来源
                        Analytics.logKeyValue("settings_details", "noti_access_ok",
                                buildStatsSource(isLowMemory));
                        finish();
                        if (callback != null) {
                            callback.onGranted();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onDenied();
                        }
                        finish();
                    }
                })
                .create();

        // The show event uses the same source string as the confirm event.
        dialog.show();
        //保存权限的弹框是否展示
        Analytics.logKeyValue("settings_details", "noti_access_show", buildStatsSource(isLowMemory));
    }

    /**
     * Starts with "RAM" when the flag is set and "device" otherwise, then appends an underscore,
     * the result of a static helper call, another underscore and the device info. A low-memory
     * call therefore yields "RAM_" followed by the other two parts.
     */
    private String buildStatsSource(boolean isLowMemory) {
        StringBuilder source = new StringBuilder();
        if (isLowMemory) {
            source.append("RAM");
        } else {
            source.append("device");
        }
        source.append("_").append(com.dianxinos.DXStatService.a.a_2.l(this)).append("_").append(DeviceUtils.getDeviceInfo());
        return source.toString();
    }

    @Override
    public String getActivityAlias() {
        return "rnapa";
    }
}
