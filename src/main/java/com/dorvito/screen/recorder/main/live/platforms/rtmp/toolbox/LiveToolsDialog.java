/*
 * Shows a floating tools dialog during an RTMP live stream, with three rows (camera, audio,
 * brush), each backed by a switch. show() lazily builds a single instance whose constructor
 * inflates the rows, seeds each switch from the stored state and registers a local broadcast
 * receiver. Row taps forward to the matching switch, and each switch listener starts or stops the
 * camera, passes the audio value to the live stream and stores it, or turns the brush on or off.
 * Camera and brush broadcasts flip the switches back into line with the real state. Dismissing the
 * dialog clears the shared instance and unregisters the receiver, so the next show() builds
 * everything fresh.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.toolbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.brush.BrushManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpReporter;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowController;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;
import com.dorvito.screen.recorder.ui.CommonDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.utils.Logger;

public class LiveToolsDialog {

    private static volatile LiveToolsDialog instance;

    private Context context;
    private CommonDialog dialog;
    private LinearLayout contentView;

    private View cameraItem;
    private DuSwitchButton cameraSwitch;

    private View audioItem;
    private DuSwitchButton audioSwitch;

    private View brushItem;
    private DuSwitchButton brushSwitch;

    /**
     * Reuses the instance while the dialog is alive; because onDismiss sets instance to null, a
     * call after dismissal re-inflates the views and re-reads every stored state.
     */
    public static void show(Context context) {
        if (instance == null) {
            synchronized (LiveToolsDialog.class) {
                if (instance == null) {
                    instance = new LiveToolsDialog(context);
                }
            }
        }
        if (instance.dialog != null) {
            instance.dialog.show();
        }
    }

    private LiveToolsDialog(Context context) {
        this.context = context;
        dialog = new CommonDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseButtonVisible(true);
        dialog.setTitle(this.context.getString(R.string.durec_live_tools));
        dialog.setOnDismissListener(new CommonDialog.OnDismissListener() {
            @Override
            public void onDismiss(CommonDialog dialog) {
                // The order matters: unregisterStateReceiver reads context, so context is nulled
                // only after the receiver is removed.
                instance = null;
                unregisterStateReceiver();
                LiveToolsDialog.this.context = null;
                Logger.log("RTMPLiveToolsDialog", "dialog dismiss");
            }
        });
        initViews(context);
        dialog.setView(contentView);
        // Registered after initViews because the receiver writes to cameraSwitch and brushSwitch,
        // which must already exist.
        registerStateReceiver();
    }

    private void initViews(Context context) {
        contentView = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.durec_rtmp_live_tool_box_dialog, null);
        cameraItem = contentView.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(itemClickListener);
        audioItem = contentView.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(itemClickListener);
        brushItem = contentView.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(itemClickListener);
        cameraSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_camera_switchbtn);
        // Each switch starts from its stored source (CameraPreferences, the RTMP settings,
        // BrushManager), so reopening the dialog reflects state changed elsewhere.
        cameraSwitch.setChecked(CameraPreferences.getInstance(context).isEnabled());
        audioSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(RtmpLiveSettings.getInstance(this.context).isLowLatencyEnabled());
        brushSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isEnabled());
        cameraSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            setCameraEnabled(b);
            // Block repeated toggling until the camera had time to change state
            cameraSwitch.setEnabled(false);
            cameraSwitch.postDelayed(() -> {
                // The delayed task can run after dismissal; it re-enables the switch only while
                // both the dialog and the switch are still non-null.
                if (dialog != null && cameraSwitch != null) {
                    cameraSwitch.setEnabled(true);
                }
            }, 1000);
        });
        audioSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton compoundButton, boolean isChecked) {
                // The switch value goes to the live stream's setMuted and is stored under the
                // low-latency setting, which also seeds this switch the next time the dialog
                // opens.
                LiveController.getLiveStream().setMuted(isChecked);
                RtmpLiveSettings.getInstance(LiveToolsDialog.this.context).setLowLatencyEnabled(isChecked);
                if (isChecked) {
                    LiveReport.reportLiveAudioOpen("Rtmp");
                } else {
                    LiveReport.reportLiveAudioClose("Rtmp");
                }
            }
        });
        brushSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    RtmpReporter.reportDrawOpen();
                    // Turning the brush on calls refreshDialog, which dismisses this dialog;
                    // turning it off leaves the dialog open.
                    BrushManager.enableBrush(LiveToolsDialog.this.context);
                    LiveToolsDialog.refreshDialog();
                } else {
                    RtmpReporter.reportDrawClose();
                    BrushManager.disableBrush(LiveToolsDialog.this.context);
                }
            }
        });
    }

    /**
     * Row taps call performClick on the switch instead of setting it directly, so the switch's own
     * change listener runs just as for a direct tap.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == audioItem) {
                toggleAudio();
            } else if (v == brushItem) {
                toggleBrush();
            } else if (v == cameraItem) {
                toggleCamera();
            }
        }
    };

    private void setCameraEnabled(boolean enable) {
        if (enable) {
            // Starts the camera with the application context rather than the dialog's context; as
            // with the brush, enabling also dismisses the dialog through refreshDialog.
            CameraWindowController.startCamera(DuRecorderApplication.getAppContext());
            LiveReport.reportLiveCameraOpen("Rtmp");
            refreshDialog();
        } else {
            CameraWindowController.stopCamera();
            LiveReport.reportLiveCameraClose("Rtmp");
        }
    }

    private void toggleCamera() {
        // Ignored while the switch is disabled, so a row tap cannot bypass the one-second block
        // set in the camera listener.
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }
    }

    private void toggleAudio() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();
        }
    }

    private void toggleBrush() {
        // Checks the row's enabled state rather than the switch's, unlike the camera and audio
        // toggles.
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");
                // Opened and closed states re-read CameraPreferences instead of assuming on or
                // off; an error forces the switch off, and any other state is ignored.
                if (TextUtils.equals(state, "state_closed") ||
                        TextUtils.equals(state, "state_opened")) {
                    cameraSwitch.setChecked(CameraPreferences.getInstance(context).isEnabled());
                } else if (TextUtils.equals(state, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                // A missing extra counts as disabled, so a broadcast without the flag unchecks the
                // brush switch.
                boolean enable = intent.getBooleanExtra("extra_brush_enable", false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(enable);
                }
            }
        }
    };

    private void registerStateReceiver() {
        // Listens through LocalBroadcastManager, so only broadcasts sent inside this app reach the
        // receiver.
        IntentFilter intentFilter = new IntentFilter("com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED");
        intentFilter.addAction("action_brush_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, intentFilter);
    }

    private void unregisterStateReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
    }

    // Dismisses the dialog if it is currently shown
    public static void refreshDialog() {
        if (instance != null) {
            synchronized (LiveToolsDialog.class) {
                if (instance != null && instance.dialog != null) {
                    instance.dialog.dismiss();
                }
            }
        }
    }

}
