/*
 * Builds and shows a single live-tools dialog for multi-platform streaming, with rows for overlay
 * components, camera, live info, audio, brush and sharing. show keeps at most one instance in a
 * static field. Dismissing the dialog clears that field and unregisters the broadcast receiver, so
 * the next show rebuilds the dialog and reads every switch state from preferences again. Row taps
 * go to the matching switch, whose listener applies the change, stores it and reports it. Local
 * broadcasts keep the camera and brush switches in sync while the dialog is open, and several
 * actions close the dialog through refreshDialog.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.module.share.ShareTextResolver;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.brush.BrushManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.LiveComponentLocationActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowController;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;
import com.dorvito.screen.recorder.ui.CommonDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;

public class MulticastLiveToolsDialog {
    /**
     * Set by show and cleared by the dismiss listener; refreshDialog also reads it.
     */
    private static MulticastLiveToolsDialog instance;
    private CommonDialog dialog;

    private LinearLayout toolBox;
    private View componentsItem;
    private View cameraItem;
    private View liveInfoItem;
    private View audioItem;
    private View brushItem;
    private View shareItem;

    private DuSwitchButton cameraSwitch;
    private DuSwitchButton liveInfoSwitch;
    private DuSwitchButton audioSwitch;
    private DuSwitchButton brushSwitch;
    private MulticastState platformCallback;
    private Context context;
    /**
     * One listener serves all six rows and dispatches by comparing the clicked view with the
     * stored row references, so those fields must be assigned before any tap arrives.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == audioItem) {
                clickAudio();
            } else if (v == brushItem) {
                clickBrush();
            } else if (v == shareItem) {
                shareLiveLink();
            } else if (v == cameraItem) {
                clickCamera();
            } else if (v == componentsItem) {
                openComponents();
            } else if (v == liveInfoItem) {
                clickLiveInfo();
            }
        }
    };

    /**
     * Registered in the constructor after initViews, because it touches cameraSwitch without a
     * null check.
     */
    private BroadcastReceiver toolsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String msg = intent.getStringExtra("state");
                // Opened or closed states read the stored camera preference again rather than
                // trusting the broadcast; an error state always unchecks the switch.
                if (TextUtils.equals(msg, "state_opened") || TextUtils.equals(msg, "state_closed")) {
                    CameraPreferences prefs = CameraPreferences.getInstance(context);
                    boolean cameraEnable = prefs.isEnabled();
                    cameraSwitch.setChecked(cameraEnable);
                } else if (TextUtils.equals(msg, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                boolean isBrushOn = intent.getBooleanExtra("extra_brush_enable", false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(isBrushOn);
                }
            }
        }
    };


    /**
     * Creates the dialog only when none is live, then shows it. A second call while the dialog is
     * open reuses the existing dialog and ignores the new context and callback.
     */
    public static void show(Context context, MulticastState platformCallback) {
        if (instance == null) {
            synchronized (MulticastLiveToolsDialog.class) {
                if (instance == null) {
                    instance = new MulticastLiveToolsDialog(context, platformCallback);
                }
            }
        }
        if (instance.dialog != null) {
            instance.dialog.show();
        }
    }

    private MulticastLiveToolsDialog(Context context, MulticastState platformCallback) {
        this.context = context;
        this.platformCallback = platformCallback;

        dialog = new CommonDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseButtonVisible(true);
        dialog.setTitle(this.context.getString(R.string.durec_live_tools));
        // Clearing the static instance lets the next show build a new dialog, and unregistering at
        // the same moment keeps the receiver from updating views of a discarded dialog.
        dialog.setOnDismissListener(di -> {
            instance = null;
            unregisterReceiver();
            Logger.log("yltd", "dialog dismiss");
        });

        // initViews must run before setView, because it inflates toolBox.
        initViews(context);

        dialog.setView(toolBox);

        registerReceiver();
    }

    private void initViews(Context context) {

        // Platform code 1 is the one this code pairs with YouTube, as buildShareText shows; the
        // components and live-info rows appear only when it is enabled.
        boolean youtubeEanble = platformCallback.isEnabled(1);

        toolBox = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.durec_multicast_live_tool_box_dialog, null);
        componentsItem = toolBox.findViewById(R.id.live_tools_item_components);
        componentsItem.setOnClickListener(clickListener);
        cameraItem = toolBox.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(clickListener);
        liveInfoItem = toolBox.findViewById(R.id.live_tools_item_live_info);
        liveInfoItem.setOnClickListener(clickListener);
        audioItem = toolBox.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(clickListener);
        brushItem = toolBox.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(clickListener);

        shareItem = toolBox.findViewById(R.id.live_tools_item_share);
        shareItem.setOnClickListener(clickListener);

        //Components切换控件设置
        if (youtubeEanble) {
            componentsItem.setVisibility(View.VISIBLE);
            liveInfoItem.setVisibility(View.VISIBLE);
        } else {
            componentsItem.setVisibility(View.GONE);
            liveInfoItem.setVisibility(View.GONE);
        }

        // Each switch gets its stored state before its listener is attached, so this initial
        // setChecked cannot start the camera or the brush.
        cameraSwitch = (DuSwitchButton) toolBox.findViewById(R.id.live_tools_item_camera_switchbtn);
        CameraPreferences cameraPrefs = CameraPreferences.getInstance(context);
        cameraSwitch.setChecked(cameraPrefs.isEnabled());

        liveInfoSwitch = (DuSwitchButton) toolBox.findViewById(R.id.live_tools_item_live_info_switchbtn);
        liveInfoSwitch.setChecked(MultiCastSettings.getInstance(context).isNotifyLiveStart());

        audioSwitch = (DuSwitchButton) toolBox.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(MultiCastSettings.getInstance(context).isLiveNotifyAll());

        brushSwitch = (DuSwitchButton) toolBox.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isEnabled());

        // After a toggle the camera switch is disabled for 1000 ms. clickCamera checks isEnabled,
        // so row taps during that window are dropped.
        cameraSwitch.setOnCheckedChangeListener((button, b) -> {
            setCameraActive(b);

            cameraSwitch.setEnabled(false);
            cameraSwitch.postDelayed(() -> {
                if (dialog == null || cameraSwitch == null)
                    return;

                cameraSwitch.setEnabled(true);
            }, 1000);
        });

        // Stats are shown only when AppConfig.showLiveStats is set, but switching off always hides
        // them. The new value is stored either way, so the switch keeps the user's choice even
        // when stats stay hidden.
        liveInfoSwitch.setOnCheckedChangeListener((button, b) -> {
            LivePanelController panel = LiveController.getUiController();
            if (b) {
                if(AppConfig.showLiveStats) {
                    panel.showStats(DuRecorderApplication.getAppContext());
                    LiveReport.reportLiveInfoOpen("multicast");
                }
            } else {
                panel.hideStats(DuRecorderApplication.getAppContext());
                LiveReport.reportLiveInfoClose("multicast");
            }
            MultiCastSettings.getInstance(context).setNotifyLiveStart(b);
        });

        audioSwitch.setOnCheckedChangeListener((button, b) -> {
            LiveController.getLiveStream().setMuted(b);
            MultiCastSettings.getInstance(context).setLiveNotifyAll(b);
            if (b) {
                LiveReport.reportLiveAudioOpen("multicast");
            } else {
                LiveReport.reportLiveAudioClose("multicast");
            }
        });
        // Turning the brush on also closes the dialog through refreshDialog; turning it off leaves
        // the dialog open.
        brushSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                LiveReport.reportDrawOpen();
                BrushManager.enableBrush(this.context);
                refreshDialog();
            } else {
                LiveReport.reportDrawClose();
                BrushManager.disableBrush(this.context);
            }
        });
    }

    /**
     * Starting the camera closes the dialog; stopping it leaves the dialog open.
     */
    private void setCameraActive(boolean active) {
        if (active) {
            CameraWindowController.startCamera(DuRecorderApplication.getAppContext());
            LiveReport.reportLiveCameraOpen("multicast");
            refreshDialog();
        } else {
            CameraWindowController.stopCamera();
            LiveReport.reportLiveCameraClose("multicast");
        }
    }

    private void clickCamera() {
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }
    }

    private void clickAudio() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();
        }
    }

    /**
     * Gated on the row's enabled state, unlike the other click handlers, which check the switch
     * itself.
     */
    private void clickBrush() {
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    private void clickLiveInfo() {
        if (liveInfoSwitch.isEnabled()) {
            liveInfoSwitch.performClick();
        }
    }

    /**
     * The dialog closes after the share attempt whether or not text was built. The share callback
     * supplies only path transformation and ignores the outcome.
     */
    private void shareLiveLink() {
        LiveReport.reportShareLive("multicast", "tool");
        String multiplatformText = buildShareText();
        if (!TextUtils.isEmpty(multiplatformText)) {
            MediaLauncher.shareText(context, multiplatformText, new ShareDialog.ShareCallback() {
                @Override
                public void onShared(String shareApp, String packageName, String filepath) {
                }

                @Override
                public String transformPath(String path, String packageName) {
                    return ShareTextResolver.transformPath(this, path, packageName);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            Logger.log("Share Live", "Share Live Link is null.");
        }

        refreshDialog();
    }

    /**
     * Closes the dialog first, then opens the component placement screen with a fixed list of five
     * component codes and the current orientation. The YouTube flag decides whether that screen
     * shows its tools automatically.
     */
    private void openComponents() {
        refreshDialog();
        boolean youtubeEanble = platformCallback.isEnabled(1);
        ArrayList<Integer> compoentViews = new ArrayList<Integer>();
        compoentViews.add(8);
        compoentViews.add(4);
        compoentViews.add(2);
        compoentViews.add(1);
        compoentViews.add(16);
        boolean isLandScape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        LiveComponentLocationActivity.Builder builder = new LiveComponentLocationActivity.Builder()
                .setViewIds(compoentViews)
                .setScreenRotate(true)
                .setLand(isLandScape)
                .setShowToUser(false)
                .setTransparentBg(true)
                .setAutoShowTools(youtubeEanble)
                .setBroadcasterFlag(true)
                .setLiveFlag(true);

        builder.start(context);

        LiveToolsReporter.reportOrientationChoice("multicast_live_window_tool", !isLandScape);
    }

    /**
     * Starts from a header that names the platforms and adds one "label: value" line for each
     * enabled platform among codes 1, 2 and 4. For example, with 1 and 4 enabled the result has
     * three lines: the header, a line ending in the YouTube stream link and a line ending in the
     * Twitch stream title. Code 2 adds the Facebook live title, not a link.
     */
    private String buildShareText() {
        MulticastState callback = platformCallback;

        String platformName = context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        String shareText = context.getString(R.string.durec_multiple_platform_share, platformName);
        StringBuilder builder = new StringBuilder(shareText);
        if (callback.isEnabled(1)) {
            builder.append("\n");
            builder.append(context.getString(appstacks.message.R.string.TextAppearance_Widget_AppCompat_Toolbar_Title));
            builder.append(": ");
            builder.append(YouTubeLiveSettings.getInstance(context).getLiveStreamLink());
        }
        if (callback.isEnabled(2)) {
            builder.append("\n");
            builder.append(context.getString(appstacks.message.R.string.TextAppearance_AppCompat_Inverse));
            builder.append(": ");
            builder.append(FbLivePrefs.getInstance(context).getLiveTitle());
        }
        if (callback.isEnabled(4)) {
            builder.append("\n");
            builder.append(context.getString(appstacks.message.R.string.TextAppearance_MaterialComponents_Chip));
            builder.append(": ");
            builder.append(TwitchPrefs.getInstance(context).getStreamTitle());
        }
        return builder.toString();
    }

    /**
     * Despite its name, this dismisses the dialog. The dismiss listener then clears instance, so a
     * later show builds a fresh dialog; when no dialog exists the call does nothing.
     */
    public static void refreshDialog() {
        if (instance != null) {
            synchronized (MulticastLiveToolsDialog.class) {
                if (instance != null && instance.dialog != null) {
                    instance.dialog.dismiss();
                }
            }
        }
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app's process reach
     * toolsReceiver.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED");
        intentFilter.addAction("action_brush_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(toolsReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(toolsReceiver);
    }
}
