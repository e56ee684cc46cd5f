/*
 * Shows one shared toolbox dialog whose rows switch the screenshot button, camera window, brush,
 * GIF recorder and, below Android 6.0, the show-touches setting, and it also runs the flow that
 * turns the watermark off after a rewarded video ad. buildItems describes each row as a map under
 * the keys "whitch", "icon", "text", "switch", "listener" and "interceptor", and ToolAdapter binds
 * those maps to switch rows. A local broadcast receiver is registered when the dialog is built and
 * unregistered when it is dismissed. It keeps the switches in step with changes made elsewhere by
 * writing to fixed row positions. The watermark flow shares the watchingAd flag, the 15-second
 * timeout runnable and the watermarkDialog field with the ad mediator callbacks. Dismissing the
 * toolbox clears the static instance, so the next show() builds a fresh dialog that reads current
 * states.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.toolbox;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.permission.PermissionRequester;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.advertisement.AdMediator;
import com.dorvito.screen.recorder.main.advertisement.AdMediatorRegistry;
import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.main.advertisement.AdType;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.main.brush.BrushManager;
import com.dorvito.screen.recorder.main.gif.GifFloatWindowManager;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowController;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.FloatingWindowPrefs;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.dorvito.screen.recorder.main.settings.SettingItemFactory;
import com.dorvito.screen.recorder.main.settings.watermark.WatermarkAdPrefs;
import com.dorvito.screen.recorder.main.settings.watermark.WatermarkTimeUtils;
import com.dorvito.screen.recorder.main.settings.adreport.WatermarkAdReporter;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CommonDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.ui.FloatingWindow;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.SystemSettings;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolboxDialog {

    private static final String TAG = "ToolsDialog";
    /**
     * The single live dialog, or null. The dismiss listener sets it back to null, so switch states
     * are read again only when a new instance is built.
     */
    private static ToolboxDialog instance;
    /**
     * Set after the dialog is shown and cleared by the dismiss listener. isShowing reads it
     * without needing an instance.
     */
    private static boolean shown;
    final Context context;
    private RecyclerView recyclerView;
    private CommonDialog toolboxDialog;
    private CommonDialog watermarkDialog;
    /**
     * Row positions are fixed by the order in buildItems: 0 screenshot, 1 camera, 2 brush, 3 GIF,
     * 4 show touches (pre-M only). stateReceiver and updateSwitch address rows by these indices,
     * so reordering buildItems breaks the switch sync.
     */
    private List<Map<String, Object>> itemList;

    /**
     * Posted by startTimer to run after 15 seconds. If no fill or fail callback stops it first, it
     * closes the watermark dialog through onTimeout and stops waiting for the ad.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log(TAG, "call timeout");
            onTimeout();
            watchingAd = false;
        }
    };
    /**
     * True from the moment the user asks to watch the ad until a mediator callback, the timeout or
     * a dismissal handles it. onAdFilled shows the ad, onAdFailed shows the timeout toast and
     * onProviderFailed checks the no-fill counter only while it is true.
     */
    private boolean watchingAd = false;
    /**
     * Reset to true each time the watermark dialog opens. onTimeout and onAdStarted set it to
     * false before dismissing the dialog, so the dismiss listener skips its toast when the dialog
     * was closed by code and not by the user.
     */
    private boolean showToastOnReward = true;

    /**
     * Double-checked creation builds the instance once per dialog lifetime. Later calls only
     * re-show it, so the context argument is used only on the first call after a dismissal.
     */
    public static void show(Context context) {
        if (instance == null) {
            synchronized (ToolboxDialog.class) {
                if (instance == null) {
                    instance = new ToolboxDialog(context);
                }
            }
        }

        if (instance.toolboxDialog != null) {
            instance.toolboxDialog.show();
            shown = true;
        }
    }

    /**
     * Does nothing when no instance exists. Dismissal fires the listener set in the constructor,
     * which clears instance and shown and unregisters the receiver.
     */
    public static void dismiss() {
        if (instance != null && instance.toolboxDialog != null) {
            instance.toolboxDialog.dismiss();
        }
    }

    public static boolean isShowing() {
        return shown;
    }

    /**
     * The receiver is registered last and unregistered only by the dismiss listener, so every
     * constructed dialog must eventually be dismissed or the receiver stays registered.
     */
    private ToolboxDialog(Context context) {
        this.context = context;
        toolboxDialog = new CommonDialog(context);
        toolboxDialog.setTitle(context.getResources().getString(R.string.durec_record_toolbox));
        toolboxDialog.setCanceledOnTouchOutside(true);
        toolboxDialog.setCancelWhenHomeKeyDown(true);
        toolboxDialog.setCloseButtonVisible(true);
        toolboxDialog.setOnDismissListener(new CommonDialog.OnDismissListener() {
            @Override
            public void onDismiss(CommonDialog dialog) {
                Logger.log(TAG, "toolbox dismiss");
                shown = false;
                // Dropping the instance makes the next show() rebuild the rows from current
                // preferences instead of re-showing stale switch states.
                instance = null;
                unregisterReceiver();
            }
        });

        recyclerView = new RecyclerView(context);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        Resources resources = context.getResources();
        // Switch values are captured once here. Later changes reach the rows only through
        // updateSwitch.
        itemList = buildItems(resources);

        ToolAdapter adapter = new ToolAdapter(itemList);
        recyclerView.setAdapter(adapter);

        // registerReceiver follows setView, so the receiver can only notify an adapter that is
        // already attached.
        toolboxDialog.setView((View) recyclerView);
        registerReceiver();
    }

    /**
     * Starts the camera with the application context, logs the event and closes the toolbox. It is
     * called only when the camera switch turns on.
     */
    private void openCamera() {
        CameraWindowController.startCamera(DuRecorderApplication.getAppContext());
        reportEvent("camera_open");
        dismiss();
    }

    /**
     * Screenshot and GIF rows carry an "interceptor" but no "listener", because ToolAdapter gives
     * them their own animated listeners. The camera and brush rows carry a "listener", and the
     * adapter wraps the camera one in CameraSwitchListener. Each map is created with room for four
     * entries.
     */
    private List<Map<String, Object>> buildItems(Resources resources) {
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> screenShot = new HashMap<>(4);
        screenShot.put("whitch", "screenshot");
        screenShot.put("icon", resources.getDrawable(R.drawable.durec_settings_screenshot_selector));
        screenShot.put("text", resources.getString(appstacks.message.R.string.TextAppearance_Compat_Notification_Line2_Media));
        screenShot.put("switch", FloatingWindowPrefs.getInstance(context).isEnabled());
        // When the switch is unchecked and the storage permission is missing, this requests the permission,
        // closes the toolbox and returns true so the switch does not flip. Screenshot is then
        // enabled from the grant callback instead.
        screenShot.put("interceptor", (DuSwitchButton.ClickInterceptor) isChecked -> {
            if (!isChecked) {
                if (!com.dorvito.capturefree.recorder.base.andpermission.AndPermission.hasPermissions(context,
                        com.dorvito.capturefree.recorder.base.andpermission.Permissions.Group.STORAGE)) {
                    PermissionRequester.request(context, isGranted -> {
                        if (isGranted) {
                            ScreenshotWindowManager.enableScreenshot(context);
                        }
                    }, "record_tools_screenshot", com.dorvito.capturefree.recorder.base.andpermission.Permissions.Group.STORAGE);
                    ToolboxDialog.dismiss();
                    return true;
                }
            }

            return false;
        });
        items.add(screenShot);

        Map<String, Object> camera = new HashMap<>(4);
        camera.put("whitch", "camera");
        camera.put("icon", resources.getDrawable(appstacks.message.R.drawable.textSpacerNoTitle));
        camera.put("text", resources.getString(appstacks.message.R.string.Widget_MaterialComponents_TextInputLayout_FilledBox_Dense));
        camera.put("switch", CameraPreferences.getInstance(DuRecorderApplication.getAppContext()).isEnabled());
        // Turning the camera on goes through openCamera, which also closes the toolbox. Turning it
        // off only stops the camera and logs the event, leaving the dialog open.
        camera.put("listener", (DuSwitchButton.OnCheckedChangeListener) (button, isChecked) -> {
            if (isChecked) {
                openCamera();
            } else {
                CameraWindowController.stopCamera();
                reportEvent("camera_close");
            }
        });
        items.add(camera);

        Map<String, Object> brush = new HashMap<>(4);
        brush.put("whitch", "brush");
        brush.put("icon", resources.getDrawable(R.drawable.durec_settings_brush_selector));
        brush.put("text", resources.getString(R.string.durec_settings_brush));
        brush.put("switch", BrushManager.isEnabled());
        brush.put("listener", (DuSwitchButton.OnCheckedChangeListener) (button, isChecked) -> {
            // Only enabling the brush closes the toolbox. Disabling it leaves the dialog open.
            if (isChecked) {
                BrushManager.enableBrush(context);
                reportEvent("draw_open");
                dismiss();
            } else {
                BrushManager.disableBrush(context);
                reportEvent("draw_close");
            }
        });
        items.add(brush);

        Map<String, Object> gif = new HashMap<>(4);
        gif.put("whitch", "gif");
        gif.put("icon", resources.getDrawable(R.drawable.durec_settings_gifrecord_selector));
        gif.put("text", resources.getString(appstacks.message.R.string.Widget_MaterialComponents_Snackbar_FullWidth));
        gif.put("switch", GifFloatWindowManager.isEnabled());
        // Same permission gate as the screenshot row, but here the grant callback enables the GIF
        // recorder instead of the screenshot button.
        gif.put("interceptor", (DuSwitchButton.ClickInterceptor) isChecked -> {
            if (!isChecked) {
                if (!com.dorvito.capturefree.recorder.base.andpermission.AndPermission.hasPermissions(context,
                        com.dorvito.capturefree.recorder.base.andpermission.Permissions.Group.STORAGE)) {
                    PermissionRequester.request(context, isGranted -> {
                        if (isGranted) {
                            GifFloatWindowManager.enable(context);
                        }
                    }, "record_tools_gif", com.dorvito.capturefree.recorder.base.andpermission.Permissions.Group.STORAGE);
                    ToolboxDialog.dismiss();
                    return true;
                }
            }
            return false;
        });
        items.add(gif);

        // The show-touches row exists only below Android 6.0, so on newer systems the list has
        // four rows and position 4 is never used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Map<String, Object> showTouch = new HashMap<>(4);
            showTouch.put("whitch", "touch");
            showTouch.put("icon", resources.getDrawable(R.drawable.durec_settings_showtouch_selector));
            showTouch.put("text", resources.getString(R.string.durec_setting_show_touches));
            showTouch.put("switch", SettingItemFactory.isShowTouchEnabled());
            showTouch.put("listener", new DuSwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                    SettingItemFactory.setShowTouchEnabled(isChecked);
                    // The system show_touches value is 1 only when the switch is on and a
                    // recording is running. For example, turning it on while idle saves the
                    // preference but still writes 0.
                    if (isChecked && ScreenRecordManager.getInstance(DuRecorderApplication.getAppContext()).isRecording()) {
                        SystemSettings.putInt(context, "show_touches", 1);
                    } else {
                        SystemSettings.putInt(context, "show_touches", 0);
                    }

                    // Other components learn of the new preference through this local broadcast.
                    Intent intent = new Intent("action_show_touch_enable_change");
                    intent.putExtra("extra_show_touch_enable", isChecked);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    if (isChecked) {
                        reportEvent("touch_open");
                    } else {
                        reportEvent("touch_close");
                    }
                }
            });
            items.add(showTouch);
        }
        return items;
    }

    /**
     * Called when the watermark switch is turned off while ads are available. button is that
     * switch, turned back on if the user cancels or the ad does not remove the watermark. The
     * dialog opens at once, the ad starts loading in the background and the watch button then
     * starts the ad with a 15-second timeout.
     */
    void showWatermarkDialog(DuSwitchButton button) {
        WatermarkAdReporter.reportDisableWatermarkDialogShown("window");
        watermarkDialog = new CommonDialog(context);
        showToastOnReward = true;
        watermarkDialog.setCancelWhenHomeKeyDown(true);
        watermarkDialog.setCanceledOnTouchOutside(true);
        watermarkDialog.setTitle(context.getString(appstacks.message.R.string.Theme_MaterialComponents_Light));
        watermarkDialog.setCloseButtonVisible(true);
        watermarkDialog.setMessage(WatermarkTimeUtils.formatDuration(context));
        watermarkDialog.setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, (dialog, which) -> {
            watermarkDialog.dismiss();
            WatermarkAdReporter.reportDisableWatermarkDialogCancel("window");
            // Cancelling keeps the watermark, so the switch that was turned off is set back on.
            if (button != null) {
                button.setChecked(true);
            }
        });

        watermarkDialog.setPositiveButtonDrawables(R.drawable.durec_dialog_watch_icon, 0, 0, 0);
        watermarkDialog.setPositiveButton(appstacks.message.R.string.TextAppearance_MaterialComponents_Tab, (dialog, which) -> {
            WatermarkAdReporter.reportDisableWatermarkDialogOk("window");
            // Without a connection it only shows a toast and returns, leaving the dialog open so
            // the user can retry.
            if (!NetworkUtils.isNetworkConnected(context, false)) {
                ToastUtils.showLong(R.string.durec_no_internet_connection);
                return;
            }

            // On this network type the user is asked first before the video ad uses mobile data
            if (NetworkUtils.getNetworkType(context) == 4) {
                showConfirmDialog(context, context.getString(R.string.durec_mobile_date_watch_ad_alert), new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(CommonDialog dialog, int which) {
                        // watchingAd must be set before loadWatermarkAd, because a fill that
                        // arrives later checks it to decide whether to show the ad.
                        watchingAd = true;
                        loadWatermarkAd();
                        AdMediator mediator = AdMediatorRegistry.getAdMediator(context, AdPlacement.RECORD_WATERMARK_REMOVE_VIDEO_AD);
                        mediator.showAd(true);
                        if (watermarkDialog != null) {
                            // If the watermark dialog closes while the ad is still loading,
                            // clearing the flag and the timer stops a late fill from showing the
                            // ad.
                            watermarkDialog.setDismissAction(() -> {
                                watchingAd = false;
                                stopTimer();
                            });
                            startTimer();
                        }
                        dialog.dismiss();
                        WatermarkAdReporter.reportMobileWatchAdOk();
                    }
                }, new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(CommonDialog dialog, int which) {
                        dialog.dismiss();
                        WatermarkAdReporter.reportMobileWatchAdCancel();
                    }
                });
            } else {
                // Same start sequence as the confirmed branch above, without asking first.
                watchingAd = true;
                loadWatermarkAd();
                AdMediator mediator = AdMediatorRegistry.getAdMediator(context, AdPlacement.RECORD_WATERMARK_REMOVE_VIDEO_AD);
                mediator.showAd(true);
                if (watermarkDialog != null) {
                    watermarkDialog.setDismissAction(() -> {
                        watchingAd = false;
                        stopTimer();
                    });
                    startTimer();
                }
            }

        });

        // Runs on every dismissal. While AdNoop.isAdAvailable is true, it turns the switch back on
        // and shows a toast unless showToastOnReward was cleared.
        watermarkDialog.setOnDismissListener((dialog) -> {
            watchingAd = false;
            stopTimer();
            if (AdNoop.isAdAvailable(context)) {
                if (button != null) {
                    button.setChecked(true);
                }
                if (showToastOnReward) {
                    ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_SeekBar);
                }
            }
        });

        watermarkDialog.show();

        // Loading right after show lets the ad fill while the user reads the dialog, so the watch
        // button can often show it at once.
        loadWatermarkAd();
        AdMediator mediator = AdMediatorRegistry.getAdMediator(context, AdPlacement.RECORD_WATERMARK_REMOVE_VIDEO_AD);
        mediator.preFetch();
    }

    /**
     * Reuses the emoji dialog layout with its title hidden. callback handles the confirm button
     * and noCallback the cancel button, and the shown event is reported after the dialog is
     * displayed.
     */
    private void showConfirmDialog(Context context, String message, CommonDialog.OnButtonClickListener callback, CommonDialog.OnButtonClickListener noCallback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View messageView = inflater.inflate(R.layout.durec_emoji_dialog_layout, null);
        messageView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView msgIcon = (ImageView) messageView.findViewById(R.id.emoji_icon);
        msgIcon.setImageResource(R.drawable.durec_delete_dialog_icon);
        TextView msgTxt = (TextView) messageView.findViewById(R.id.emoji_message);
        msgTxt.setText(message);

        new CommonDialog.Builder(context).setView(messageView)
                .setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, callback)
                .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, noCallback)
                .setCanceledOnTouchOutside(true)
                .show();
        WatermarkAdReporter.reportMobileWatchAdShown();
    }

    /**
     * Callers stop the timer on fill, on failure and when the watermark dialog closes, so the
     * timeout fires only while the user is still waiting.
     */
    private void stopTimer() {
        Logger.log(TAG, "stopTimeCounting");
        ThreadUtils.removeCallbacks(timeoutRunnable);
    }

    /**
     * Posts timeoutRunnable to run after 15000 ms.
     */
    private void startTimer() {
        Logger.log(TAG, "startTimeCounting after 15000");
        ThreadUtils.postDelayed(timeoutRunnable, 15000);
    }

    /**
     * Clears showToastOnReward before dismissing so the dismiss listener adds no second toast.
     * Nulling the field makes onAdStarted and the watermark code skip the dialog from then on.
     * onAdFailed also calls this.
     */
    private void onTimeout() {
        if (watermarkDialog != null) {
            showToastOnReward = false;
            watermarkDialog.dismiss();
            watermarkDialog = null;
        }
        ToastUtils.showLong(appstacks.message.R.string.Theme_MaterialComponents_Light_NoActionBar_Bridge);
    }

    /**
     * Closes any open ad activity, then initializes the mediator with callbacks that use the
     * shared flags. It is called both when the watermark dialog opens and again when the user taps
     * watch.
     */
    private void loadWatermarkAd() {
        final AdMediator mediator = AdMediatorRegistry.getAdMediator(context, AdPlacement.RECORD_WATERMARK_REMOVE_VIDEO_AD);
        mediator.closeAdActivity();
        mediator.init(null, null, new AdMediator.AdMediatorCallback() {
            @Override
            public void onAdFilled(AdMediator.AdResult info) {
                Logger.log(TAG, "watermark video ad onAdFilled clicked: " + watchingAd);
                // A fill ends the timeout. The ad is shown only if the user is already waiting,
                // and the flag is cleared first so the ad is shown once.
                stopTimer();
                if (watchingAd) {
                    watchingAd = false;
                    mediator.showAd(false);
                }
            }

            @Override
            public void onAdFailed(int errorCode) {
                Logger.log(TAG, "onAdFailed: " + errorCode + " clicked: " + watchingAd);
                stopTimer();
                // The mediator is reset on every failure, but the timeout toast and dialog close
                // happen only if the user was waiting.
                mediator.reset();
                if (!watchingAd) return;

                watchingAd = false;
                onTimeout();
            }

            @Override
            public boolean onProviderFailed(AdType type, int errorCode) {
                Logger.log(TAG, "onAdProviderFailed\uff1a " + type + " : " + errorCode + " clicked: " + watchingAd);
                if (!watchingAd) return false;
                if (type == AdType.DAP_VIDEO && (errorCode == 1001)) {
                    return !WatermarkAdPrefs.getInstance(context).tryIncrementNoFill();
                }
                return false;
            }

            @Override
            public void onAdPlayed(AdMediator.AdFlags flags) {
                Logger.log(TAG, "watermark video ad onAdPlayed, watched:" + flags.getLoaded() + " clicked: " + flags.getShown());
                watchingAd = false;
                if (flags.getLoaded()) {
                    saveWatermarkEnabled(false);
                    WatermarkTimeUtils.startDisableWatermark(context);
                    ToastUtils.show(WatermarkTimeUtils.formatDisableDuration(context));
                    show(context);
                    AdMediator mediator = AdMediatorRegistry.getAdMediator(context, AdPlacement.RECORD_WATERMARK_REMOVE_VIDEO_AD);
                    mediator.release();
                } else {
                    saveWatermarkEnabled(true);
                    ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_SeekBar);
                    show(context);
                }
            }

            @Override
            public void onAdStarted() {
                Logger.log(TAG, "watermark video ad onAdStarted");
                if (watchingAd) {
                    watchingAd = false;
                }
                if (watermarkDialog != null) {
                    showToastOnReward = false;
                    watermarkDialog.dismiss();
                    watermarkDialog = null;
                }
                if (toolboxDialog != null) {
                    toolboxDialog.dismiss();
                }
            }
        });
    }

    /**
     * Sends the new watermark state as a local broadcast and logs a matching open or close event.
     */
    final void notifyWatermarkChanged(boolean enable) {
        Intent intent = new Intent("action_watermark_enable_change");
        intent.putExtra("extra_watermark_enable", enable);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        if (enable) {
            reportEvent("watermark_open");
        } else {
            reportEvent("watermark_close");
        }
    }

    /**
     * Only enabling clears the AppPreferences flag. Both directions store the state in
     * WatermarkAdPrefs.
     */
    final void saveWatermarkEnabled(boolean enable) {
        if (enable) {
            AppPreferences.getInstance(context).clearUnusedFlag(enable);
        }
        WatermarkAdPrefs.getInstance(context).setEnabled(enable);
    }

    /**
     * All toolbox events are logged under the "settings_details" key with "toolbox" as the source
     * value.
     */
    private void reportEvent(String what) {
        Analytics.logKeyValue("settings_details", what, "toolbox");
    }

    /**
     * Writing into itemList keeps the new state across a full rebind, and passing the Boolean as
     * payload makes the adapter change only the switch. It does nothing before the adapter exists
     * or when the list has three rows or fewer.
     */
    private void updateSwitch(boolean enabled, int position) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            if (itemList != null && itemList.size() > 3) {
                itemList.get(position).put("switch", enabled);
                recyclerView.getAdapter().notifyItemChanged(position, enabled);
            }
        }
    }

    /**
     * Maps each broadcast to a fixed row position. For the camera, "state_opened" or
     * "state_closed" re-reads the preference and "state_error" forces the switch off. Other camera
     * states and actions are ignored.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");
                if (TextUtils.equals(state, "state_closed") ||
                        TextUtils.equals(state, "state_opened")) {
                    updateSwitch(CameraPreferences.getInstance(context).isEnabled(), 1);
                } else if (TextUtils.equals(state, "state_error")) {
                    updateSwitch(false, 1);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                boolean isEnabled = intent.getBooleanExtra("extra_brush_enable", false);
                updateSwitch(isEnabled, 2);
            } else if (TextUtils.equals(action, "action_gif_enable_change")) {
                boolean isEnabled = intent.getBooleanExtra("extra_gif_enable", false);
                updateSwitch(isEnabled, 3);
            } else if (TextUtils.equals(action, "action_screenshot_enable_change")) {
                boolean isEnabled = intent.getBooleanExtra("extra_screenshot_enable", false);
                updateSwitch(isEnabled, 0);
            }
        }
    };

    /**
     * Listens for the four actions handled by stateReceiver. The show-touches row has no action
     * here, so outside changes to it are not reflected.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        filter.addAction("action_gif_enable_change");
        filter.addAction("action_screenshot_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
    }

    /**
     * Binds the row maps to switch rows. The map under "whitch" decides which listener a row's
     * switch receives.
     */
    private class ToolAdapter extends RecyclerView.Adapter {

        private final List<Map<String, Object>> items;

        public ToolAdapter(List<Map<String, Object>> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.durec_toolbox_dialog_content_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            if (payloads != null && !payloads.isEmpty()) {
                ViewHolder h = (ViewHolder) holder;
                h.toggle.setChecked((Boolean) payloads.get(0));
            } else {
                onBindViewHolder(holder, position);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Map<String, Object> toolItem = items.get(position);
            ViewHolder h = (ViewHolder) holder;

            h.icon.setImageDrawable((Drawable) toolItem.get("icon"));
            h.title.setText((String) toolItem.get("text"));
            // Rows without an "interceptor" entry get null here.
            h.toggle.setClickInterceptor((DuSwitchButton.ClickInterceptor) toolItem.get("interceptor"));
            h.toggle.setChecked((Boolean) toolItem.get("switch"));
            DuSwitchButton.OnCheckedChangeListener checkedChangeListener = (DuSwitchButton.OnCheckedChangeListener) toolItem.get("listener");
            // Camera rows wrap the map's listener. GIF and screenshot rows ignore it and get
            // animated listeners tied to the row icon. Every other row uses the map's listener
            // directly. A new wrapper is created on each full bind.
            if (TextUtils.equals((CharSequence) toolItem.get("whitch"), "camera")) {
                h.toggle.setOnCheckedChangeListener(new CameraSwitchListener(h.toggle, checkedChangeListener));
            } else if (TextUtils.equals((CharSequence) toolItem.get("whitch"), "gif")) {
                h.toggle.setOnCheckedChangeListener(new GifSwitchListener(h.icon));
            } else if (TextUtils.equals((CharSequence) toolItem.get("whitch"), "screenshot")) {
                h.toggle.setOnCheckedChangeListener(new ScreenshotSwitchListener(h.icon));
            } else {
                h.toggle.setOnCheckedChangeListener(checkedChangeListener);
            }

            // A tap on the row acts like a tap on the switch, but only while the switch is
            // enabled, so the camera's one-second lock also blocks row taps.
            h.rootView.setOnClickListener((v) -> {
                if (h.toggle.isEnabled()) {
                    h.toggle.performClick();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the row's root view, icon, title and switch, looked up once when the row is
         * created.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private final View rootView;
            public final ImageView icon;
            public final TextView title;
            public final DuSwitchButton toggle;

            public ViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                icon = (ImageView) itemView.findViewById(R.id.icon);
                title = (TextView) itemView.findViewById(R.id.text);
                toggle = (DuSwitchButton) itemView.findViewById(R.id.switchbtn);
            }
        }

        // Disables the switch for a second after each change so the camera is not toggled too quickly
        class CameraSwitchListener implements DuSwitchButton.OnCheckedChangeListener {
            private final View view;
            private final DuSwitchButton.OnCheckedChangeListener listener;

            CameraSwitchListener(View view, DuSwitchButton.OnCheckedChangeListener listener) {
                this.view = view;
                this.listener = listener;
            }

            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                // The real handler runs first, then the switch, which is the view passed in by the
                // adapter, stays disabled for 1000 ms.
                listener.onCheckedChanged(button, isChecked);
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 1000);
            }
        }

        /**
         * Turning the switch on shows a copy of the screenshot icon in a full-screen floating
         * window at the row icon's position. The icon slides there, then the real screenshot
         * button is enabled and the toolbox closes. Turning it off disables the screenshot button
         * at once.
         */
        class ScreenshotSwitchListener implements DuSwitchButton.OnCheckedChangeListener {
            private FloatingWindow floatWindow;
            private ImageView screenshotIcon;
            private View view;

            ScreenshotSwitchListener(final View view) {
                Context context = view.getContext();
                this.view = view;

                floatWindow = new FloatingWindow(context) {
                    @Override
                    protected String getTag() {
                        return null;
                    }
                };

                // The window is sized to the whole screen, so the on-screen coordinates from
                // getViewTopLeft can be used directly as positions inside it.
                floatWindow.setHeight(WindowGeometry.getScreenHeight(context));
                floatWindow.setWidth(WindowGeometry.getScreenWidth(context));

                FrameLayout parent = new FrameLayout(context);
                parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                screenshotIcon = new ImageView(context);
                screenshotIcon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                screenshotIcon.setImageResource(R.drawable.durec_screenshot_float_anim_icon);
                parent.addView(screenshotIcon);

                floatWindow.setContent(parent);
            }

            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                if (isChecked) {
                    Point loc = WindowGeometry.getViewTopLeft(view);
                    floatWindow.show();
                    Logger.log(TAG, "x:" + loc.x + " y:" + loc.y);
                    screenshotIcon.setX(loc.x);
                    screenshotIcon.setY(loc.y);
                    screenshotIcon.setVisibility(View.VISIBLE);
                    // The screenshot button is placed at x 0, at the same height as the row icon.
                    ScreenshotWindowManager.setWindowPosition(0, loc.y);
                    ViewPropertyAnimator animator = screenshotIcon.animate();
                    // translationX(20) animates to an absolute translation of 20, not by 20. The
                    // icon sits at the frame's top-left, so setX(loc.x) left its translation at
                    // loc.x. For loc.x = 300, the icon slides left from 300 to 20 over 500 ms.
                    animator.translationX(20);
                    animator.setDuration(500);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            floatWindow.dismiss();
                            ScreenshotWindowManager.enableScreenshot(context);
                            reportEvent("screenshot_open");
                            dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    animator.start();
                } else {
                    ScreenshotWindowManager.disableScreenshot(context);
                    reportEvent("screenshot_close");
                }
            }
        }

        /**
         * Same animation flow as ScreenshotSwitchListener, but for the GIF recorder, with the icon
         * taken from an inflated layout.
         */
        class GifSwitchListener implements DuSwitchButton.OnCheckedChangeListener {
            private FloatingWindow floatWindow;
            private ImageView gifIcon;
            private View view;

            GifSwitchListener(final View view) {
                Context context = view.getContext();
                this.view = view;

                floatWindow = new FloatingWindow(context) {
                    @Override
                    protected String getTag() {
                        return null;
                    }
                };

                floatWindow.setHeight(WindowGeometry.getScreenHeight(context));
                floatWindow.setWidth(WindowGeometry.getScreenWidth(context));

                // The inflated root receives match-parent parameters so it fills the full-screen
                // window.
                View parent = LayoutInflater.from(context).inflate(R.layout.durec_layout_gif_float_anim, null);
                parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                gifIcon = (ImageView) parent.findViewById(R.id.durec_gif_icon);

                floatWindow.setContent(parent);
            }

            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                if (isChecked) {
                    Point loc = WindowGeometry.getViewTopLeft(view);
                    floatWindow.show();
                    Logger.log(TAG, "x:" + loc.x + " y:" + loc.y);
                    gifIcon.setX(loc.x);
                    gifIcon.setY(loc.y);
                    gifIcon.setVisibility(View.VISIBLE);
                    // The GIF window is placed at x 0, at the height of the row icon.
                    GifFloatWindowManager.setPosition(0, loc.y);

                    ViewPropertyAnimator animator = gifIcon.animate();
                    // As in the screenshot listener, this animates the translation to 20 rather
                    // than shifting the icon by 20. The final position depends on where the layout
                    // places the icon.
                    animator.translationX(20);
                    animator.setDuration(500);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The GIF recorder is enabled and the toolbox closed only when the
                            // slide finishes.
                            floatWindow.dismiss();
                            GifFloatWindowManager.enable(context);
                            reportEvent("gif_open");
                            dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    animator.start();
                } else {
                    // Turning the switch off disables the GIF recorder immediately, without any
                    // animation.
                    GifFloatWindowManager.disable(context);
                    reportEvent("gif_close");
                }
            }
        }
    }
}
