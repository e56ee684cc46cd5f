/*
 * Shows one shared tools panel during a live stream, with switches for the camera window, the live
 * stats panel, audio and the brush, plus a share row. show builds the instance on first use with
 * double-checked locking and then shows its dialog. On dismiss, the local broadcast receiver is
 * unregistered and the stored context is released. Each row forwards its tap to its switch, whose
 * listener applies the change, saves it to preferences where the code keeps one, and sends a
 * report. The receiver keeps the camera and brush switches in step with changes broadcast from
 * elsewhere.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.ui;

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
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.brush.BrushManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowController;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;
import com.dorvito.screen.recorder.ui.CommonDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.utils.Logger;

public class LiveToolsDialog {
    /**
     * Volatile, so the double-checked locking in show and dismiss sees a fully built instance. It
     * is set by show and cleared by the dismiss listener.
     */
    private static volatile LiveToolsDialog instance;
    /**
     * Set to null on dismiss, after the receiver has been unregistered with it.
     */
    private Context context;
    private CommonDialog dialog;
    private LinearLayout toolBox;
    private View cameraItem;
    private View liveInfoItem;
    private View audioItem;
    private View shareItem;
    private View brushItem;
    private DuSwitchButton cameraSwitch;
    private DuSwitchButton liveInfoSwitch;
    private DuSwitchButton audioSwitch;
    private DuSwitchButton brushSwitch;

    public static void show(Context context) {
        // The Context from the first call is kept until dismiss; a later call made while the
        // instance exists reuses it and ignores its own argument.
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
            public void onDismiss(CommonDialog d) {
                // Drop the singleton so the next show() builds a fresh dialog
                instance = null;
                // The receiver is unregistered before context is cleared, because unregistering
                // needs the context to reach the LocalBroadcastManager.
                unregisterCameraReceiver();
                LiveToolsDialog.this.context = null;
                Logger.log("fltd", "dialog dismiss");
            }
        });
        // The switches are created before the receiver is registered, so a broadcast never finds
        // them unset.
        inflateToolBox(context);
        dialog.setView(toolBox);
        registerCameraReceiver();
    }

    private void inflateToolBox(Context context) {
        toolBox = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.durec_twitch_live_tool_box_dialog, null);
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

        cameraSwitch = (DuSwitchButton) toolBox.findViewById(R.id.live_tools_item_camera_switchbtn);
        // Each switch starts from stored state: camera from CameraPreferences, live info and audio
        // from TwitchPrefs, and brush from BrushManager.
        cameraSwitch.setChecked(CameraPreferences.getInstance(context).isEnabled());
        liveInfoSwitch = (DuSwitchButton) toolBox.findViewById(R.id.live_tools_item_live_info_switchbtn);
        liveInfoSwitch.setChecked(TwitchPrefs.getInstance(this.context).isLiveNotified());
        audioSwitch = (DuSwitchButton) toolBox.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(TwitchPrefs.getInstance(this.context).isNotifyAllowed());
        brushSwitch = (DuSwitchButton) toolBox.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isEnabled());

        // After each camera toggle the switch is locked for 1000 ms, so rapid taps cannot start
        // and stop the camera window back to back. The delayed unlock checks dialog and
        // cameraSwitch before enabling.
        cameraSwitch.setOnCheckedChangeListener((dalSwitchButton,isChecked) -> {
            toggleCamera(isChecked);
            cameraSwitch.setEnabled(false);
            cameraSwitch.postDelayed(() -> {
                if ((dialog != null) && (cameraSwitch != null)) {
                    cameraSwitch.setEnabled(true);
                }
            }, 1000L);
        });
        liveInfoSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton dalSwitchButton, boolean isChecked) {
                LivePanelController livePanel = LiveController.getUiController();

                // Turning the switch on shows the stats panel only when AppConfig.liveInfoEnabled
                // is set, but the preference below is saved in either case.
                if (isChecked) {
                    if (AppConfig.liveInfoEnabled) {
                        livePanel.showStats(DuRecorderApplication.getAppContext());
                        LiveReport.reportLiveInfoOpen("Twitch");
                    }
                } else {
                    livePanel.hideStats(DuRecorderApplication.getAppContext());
                    LiveReport.reportLiveInfoClose("Twitch");

                }
                TwitchPrefs.getInstance(context).setLiveNotified(isChecked);
            }
        });
        audioSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton dalSwitchButton, boolean isChecked) {
                // isChecked is passed straight to setMuted and saved with setNotifyAllowed, the
                // flag that TwitchStreamer.shouldRecordAudio reads.
                LiveController.getLiveStream().setMuted(isChecked);
                TwitchPrefs.getInstance(context).setNotifyAllowed(isChecked);
                if (isChecked) {
                    LiveReport.reportLiveAudioOpen("Twitch");
                } else {
                    LiveReport.reportLiveAudioClose("Twitch");
                }
            }
        });
        brushSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton dalSwitchButton, boolean isChecked) {
                // Turning the brush on closes this dialog; turning it off leaves the dialog open.
                if (isChecked) {
                    LiveReport.reportDrawOpen();
                    BrushManager.enableBrush(context);
                    dismiss();
                } else {
                    BrushManager.disableBrush(context);
                }
            }
        });

    }

    /**
     * Matches the tapped row by identity and hands it to the helper for that row; any other view
     * is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == liveInfoItem) {
                clickLiveInfo();
            } else if (v == audioItem) {
                clickAudio();

            } else if (v == brushItem) {
                clickBrush();
            } else if (v == shareItem) {
                share();
            } else if (v == cameraItem) {
                clickCamera();
            }
        }
    };

    /**
     * Starting the camera closes the dialog, while stopping it leaves the dialog open.
     */
    private void toggleCamera(boolean isEnabled) {
        if (isEnabled) {
            CameraWindowController.startCamera(DuRecorderApplication.getAppContext());
            LiveReport.reportLiveCameraOpen("Twitch");
            dismiss();
        } else {
            CameraWindowController.stopCamera();
            LiveReport.reportLiveCameraClose("Twitch");
        }
    }

    private void clickLiveInfo() {
        // A row tap is ignored while its switch is disabled.
        if (liveInfoSwitch.isEnabled()) {
            liveInfoSwitch.performClick();
        }
    }

    private void clickCamera() {
        // Because of the isEnabled check, the camera row also respects the one-second lock set in
        // the camera switch listener.
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }


    }

    private void clickAudio() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();

        }
    }

    private void clickBrush() {
        // Unlike the other rows, this checks the row view's enabled state rather than the
        // switch's.
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    private void share() {
        // With no stream title the share text is null, so nothing is shared and only a log line is
        // written. The report and dismiss below run in both cases.
        String shareLink = getShareText();
        if (!TextUtils.isEmpty(shareLink)) {
            MediaLauncher.shareLink(context, shareLink, new ShareDialog.ShareCallback() {
                @Override
                public String transformPath(String path, String packageName) {
                    // For this one package name, only the saved stream title is sent instead of
                    // the full share text.
                    if ("com.facebook.orca".equals(packageName)) {
                        return TwitchPrefs.getInstance(DuRecorderApplication.getAppContext()).getStreamTitle();
                    } else {
                        return path;
                    }
                }

                @Override
                public void onShared(String packageName, String clsName, String activityName) {

                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            Logger.log("Share Live", "Share Live Link is null.");
        }
        LiveReport.reportShareLive("Twitch", "tool");
        dismiss();
    }

    private String getShareText() {
        // Combines a fixed lead string with the saved stream title. Returns null when the title is
        // empty, which share treats as nothing to share.
        String topText = context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        String title = TwitchPrefs.getInstance(context).getStreamTitle();
        String shareLink = null;
        if (!TextUtils.isEmpty(title)) {
            shareLink = context.getString(R.string.durec_share_live_stream_detail, topText, title);
        }
        return shareLink;
    }

    private void registerCameraReceiver() {
        // One receiver handles both camera state changes and brush enable changes.
        IntentFilter filter = new IntentFilter("com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private void unregisterCameraReceiver() {
        // Must run while context is still set; the dismiss listener calls it before clearing
        // context.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                // The opened and closed states re-read CameraPreferences, the error state unchecks
                // the switch, and any other state is ignored.
                String state = intent.getStringExtra("state");
                if (TextUtils.equals(state, "state_closed")
                        || TextUtils.equals(state, "state_opened")) {
                    cameraSwitch.setChecked(CameraPreferences.getInstance(context).isEnabled());
                } else if (TextUtils.equals(state, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                // A broadcast without the extra is read as disabled.
                boolean brushEnabled = intent.getBooleanExtra("extra_brush_enable", false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(brushEnabled);
                }
            }
        }
    };

    /**
     * After the dismiss listener has cleared instance, further calls do nothing.
     */
    public static void dismiss() {
        if(instance != null) {
            synchronized (LiveToolsDialog.class) {
                // Rechecks under the lock, since instance may have been cleared between the first
                // check and this point.
                if (instance != null && instance.dialog != null) {
                    instance.dialog.dismiss();
                }
            }
        }
    }


}
