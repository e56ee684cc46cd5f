/*
 * Keeps one shared tools dialog for a live session and wires its four rows to camera, audio, brush
 * and share actions. show builds the instance lazily under a class lock and displays it;
 * dismissing the dialog, whether through the static dismiss, a tool that closes it, or the user,
 * clears the instance, unregisters the local broadcast receiver and drops the context, so the next
 * show starts from scratch. While open, the receiver keeps the camera and brush switches in step
 * with changes made elsewhere. Switch states are loaded at build time from CameraPreferences,
 * TamagoPrefs and BrushManager.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.ui;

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
import com.dorvito.screen.recorder.main.live.platforms.tamago.activity.TamagoLiveEvents;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowController;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;
import com.dorvito.screen.recorder.ui.CommonDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * Dialog with the live tools: camera, audio, brush and share.
 */
public class LiveToolsDialog {

    /**
     * Volatile so that the unlocked null check in show and dismiss sees a fully constructed dialog
     * rather than a partly published one.
     */
    private static volatile LiveToolsDialog instance;
    /**
     * Set to null when the dialog is dismissed.
     */
    private Context context;
    private CommonDialog dialog;
    private LinearLayout contentView;
    private View cameraItem;
    private DuSwitchButton cameraSwitch;
    private View brushItem;
    private DuSwitchButton brushSwitch;
    private View audioItem;
    private DuSwitchButton audioSwitch;
    private View shareItem;


    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Camera open or closed reloads the enabled flag from CameraPreferences rather than
            // inferring it from the state; an error always unchecks the switch, and any other
            // state leaves it unchanged.
            if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");
                if (TextUtils.equals(state, "state_closed") || TextUtils.equals(state, "state_opened")) {
                    CameraPreferences prefs = CameraPreferences.getInstance(context);
                    cameraSwitch.setChecked(prefs.isEnabled());
                } else if (TextUtils.equals(state, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                // A missing extra reads as false, which unchecks the brush switch.
                boolean enable = intent.getBooleanExtra("extra_brush_enable", false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(enable);
                }
            }
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all four rows, told apart by identity against the stored views.
            if (v == audioItem) {
                clickAudio();
            } else if (v == brushItem) {
                clickBrush();
            } else if (v == shareItem) {
                shareLive();
            } else if (v == cameraItem) {
                clickCamera();
            }
        }
    };

    public static void show(Context context) {
        // Double-checked creation: the second test under the lock stops two callers from each
        // building a dialog. The context from the first call is kept until dismissal; later calls
        // reuse the existing instance and ignore their context.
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
        this.dialog = new CommonDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseButtonVisible(true);
        dialog.setTitle(this.context.getString(R.string.durec_live_tools));
        dialog.setOnDismissListener(new CommonDialog.OnDismissListener() {
            @Override
            public void onDismiss(CommonDialog dialog) {
                // Runs on every dismissal. The receiver is unregistered before context is cleared
                // because unregisterReceiver looks up LocalBroadcastManager with that context.
                instance = null;
                unregisterReceiver();
                LiveToolsDialog.this.context = null;
                Logger.log("tmgltd", "dialog dismiss");
            }
        });

        initViews(context);

        dialog.setView(contentView);

        // Registered last, after the switches exist, since the receiver writes to cameraSwitch and
        // brushSwitch.
        registerReceiver();
    }

    private void initViews(Context context) {
        contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.durec_tamago_live_tool_box_dialog, null);

        cameraItem = contentView.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(itemClickListener);

        audioItem = contentView.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(itemClickListener);

        brushItem = contentView.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(itemClickListener);

        shareItem = contentView.findViewById(R.id.live_tools_item_share);
        shareItem.setOnClickListener(itemClickListener);

        cameraSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_camera_switchbtn);
        cameraSwitch.setChecked(CameraPreferences.getInstance(context).isEnabled());

        audioSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(TamagoPrefs.getInstance(this.context).isNotifyLiveAllowed());

        brushSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isEnabled());

        cameraSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setCameraEnabled(isChecked);
            // The camera switch is disabled for 1000 ms after each toggle; during that window
            // clickCamera ignores taps on the camera row, so start and stop calls cannot fire in
            // quick succession.
            cameraSwitch.setEnabled(false);
            cameraSwitch.postDelayed(() -> {
                if (dialog != null && cameraSwitch != null) {
                    cameraSwitch.setEnabled(true);
                }
            }, 1000);
        });
        audioSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton buttonView, boolean isChecked) {
                // The checked state is applied to the live stream and stored in the flag that
                // shouldRecordAudio and initViews both read, then logged.
                LiveController.getLiveStream().setMuted(isChecked);
                TamagoPrefs prefs = TamagoPrefs.getInstance(LiveToolsDialog.this.context);
                prefs.setNotifyLiveAllowed(isChecked);
                TamagoLiveEvents.logAudioToggle(isChecked);
            }
        });

        brushSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton buttonView, boolean isChecked) {
                // Turning the brush on closes this dialog, which ends this instance; turning it
                // off leaves it open.
                if (isChecked) {
                    LiveReport.reportDrawOpen();
                    BrushManager.enableBrush(LiveToolsDialog.this.context);
                    dismiss();
                } else {
                    BrushManager.disableBrush(LiveToolsDialog.this.context);
                }
            }
        });
    }

    private void setCameraEnabled(boolean enable) {
        // Starting the camera closes the dialog, ending this instance; stopping it leaves the
        // dialog open.
        if (enable) {
            CameraWindowController.startCamera(DuRecorderApplication.getAppContext());
            TamagoLiveEvents.logCameraToggle(true);
            dismiss();
        } else {
            CameraWindowController.stopCamera();
            TamagoLiveEvents.logCameraToggle(false);
        }
    }

    private void clickCamera() {
        // Row taps go through performClick on the switch so they follow the same checked-change
        // path as a direct tap on the switch.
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
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    private void shareLive() {
        String shareText = buildShareText();
        // With no stored stream URL nothing is shared and only a log line is written; the share
        // click is still logged and the dialog closed either way.
        if (!TextUtils.isEmpty(shareText)) {
            MediaLauncher.shareText(context, shareText, new ShareDialog.ShareCallback() {
                @Override
                public void onShared(String pkg, String text, String cls) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public String transformPath(String defaultPath, String targetPkgName) {
                    // For one specific target package the stream URL is passed instead of the
                    // default path; every other target gets defaultPath unchanged.
                    if ("com.facebook.orca".equals(targetPkgName)) {
                        return TamagoPrefs.getInstance(DuRecorderApplication.getAppContext()).getStreamUrl();
                    } else {
                        return defaultPath;
                    }
                }
            });
        } else {
            Logger.log("Share Live", "Share Live Link is null.");
        }

        TamagoLiveEvents.logShareClick(true);
        dismiss();
    }

    private String buildShareText() {
        String appName = context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        String streamUrl = TamagoPrefs.getInstance(context).getStreamUrl();
        // Returns null when no stream URL has been saved; otherwise the app name and URL are
        // filled into the share template.
        if (!TextUtils.isEmpty(streamUrl)) {
            return context.getString(R.string.durec_share_live_stream_detail, appName, streamUrl);
        }
        return null;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
    }

    public static void dismiss() {
        if (instance != null) {
            synchronized (LiveToolsDialog.class) {
                // Rechecked under the lock because a dismissal in between may already have set
                // instance to null through the dismiss listener.
                if (instance != null && instance.dialog != null) {
                    instance.dialog.dismiss();
                }
            }
        }
    }

}
