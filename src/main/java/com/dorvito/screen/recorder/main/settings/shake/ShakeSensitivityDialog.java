/*
 * Shows a dialog that turns shake-to-stop on or off and sets its sensitivity through a
 * ColorfulSeekBar. The switch state is kept in AppPreferences' overlay-status flag, and the
 * sensitivity as a 0..1 screen-scale value. A change to the switch saves the flag, logs an
 * analytics event and sends a local broadcast. While the switch is on and the dialog is open, a
 * SensorKeyManager listener keyed "sensor_key_setting" vibrates on each shake; it is unregistered
 * when the switch turns off or the dialog is dismissed.
 */
package com.dorvito.screen.recorder.main.settings.shake;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.brush.ColorfulSeekBar;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.recorder.sensor.SensorKeyManager;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * Sensitivity setting for Shake to Stop
 */
public class ShakeSensitivityDialog {

    /**
     * Both calls in this class pass a null label, so events are logged by action only.
     */
    static void logEvent(String key, String label) {
        reportEvent(key, label);
    }

    public void showShakeSensitivityDialog(Fragment fragment) {
        final Context context = fragment.getActivity();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View contentView = layoutInflater.inflate(R.layout.durec_shake_sensitivity_dialog, null);
        TextView reduceTv = (TextView) contentView.findViewById(R.id.shake_sensitivity_reduce);
        reduceTv.setText("- " + context.getString(appstacks.message.R.string.TextAppearance_Compat_Notification_Title));
        TextView increaseTv = (TextView) contentView.findViewById(R.id.shake_sensitivity_increase);
        increaseTv.setText("+ " + context.getString(appstacks.message.R.string.TextAppearance_Compat_Notification_Title));

        final ImageView icon = (ImageView) contentView.findViewById(R.id.shake_sensitivity_icon);
        final TextView prompt = (TextView) contentView.findViewById(R.id.shake_prompt);

        final ColorfulSeekBar seekBar = (ColorfulSeekBar) contentView.findViewById(R.id.shake_seekbar);
        seekBar.setColor(0xffff7e14);
        final Resources resources = context.getResources();
        final int minSize = resources.getDimensionPixelSize(R.dimen.durec_shake_sensitivity_seekbar_min_size);
        final int maxSize = resources.getDimensionPixelSize(R.dimen.durec_shake_sensitivity_seekbar_max_size);
        // Range and stored size are applied 100 ms after posting, not inline during dialog
        // construction.
        seekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                seekBar.setRange(minSize, maxSize);
                float value = AppPreferences.getInstance(context).getScreenScaleValue();
                // Maps the stored 0..1 value onto the bar, doubled; e.g. min 10, max 30, value 0.5
                // gives (0.5*20+10)*2 = 40.
                seekBar.setSize((value * (maxSize - minSize) + minSize) * 2.0f);
            }
        }, 100);
        seekBar.setOnSeekBarChangeListener(new ColorfulSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onSizeSelected(ColorfulSeekBar colorfulSeekBar, int size) {
                // Inverse of the mapping above, with integer halving: size 40 gives (20-10)/20 =
                // 0.5, and size 41 also halves to 20 and gives 0.5.
                float value = ((float) (size / 2 - minSize)) / (maxSize - minSize);
                // The new sensitivity goes to SensorKeyManager at once and is also persisted, so
                // it applies now and is read back the next time the dialog opens.
                SensorKeyManager.setSensitivity(value);
                AppPreferences.getInstance(context).setScreenScaleValue(value);
                Logger.log("sd", "Shake sensitive:" + value);
                // log event
                logEvent("shake_adjust", null);
            }
        });

        final DuSwitchButton shakeSwitch = (DuSwitchButton) contentView.findViewById(R.id.shake_switch);
        // Clicks anywhere on the row are forwarded to the switch, so the row and the switch run
        // the same checked-change path.
        contentView.findViewById(R.id.shake_switch_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shakeSwitch.performClick();
            }
        });

        // The switch, seek bar, icon and prompt all start from the same stored flag, so the
        // controls are disabled when shake-to-stop is off.
        boolean active = AppPreferences.getInstance(context).isOverlayStatusShown();
        shakeSwitch.setChecked(active);
        seekBar.setEnabled(active);
        icon.setEnabled(active);
        prompt.setEnabled(active);

        if (active) {
            startShakeSensor();
        }
        shakeSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton buttonView, boolean isChecked) {
                // Saving, logging and broadcasting happen only when the new state differs from the
                // stored one; control enabling and sensor start/stop run on every callback.
                if (AppPreferences.getInstance(context).isOverlayStatusShown() != isChecked) {
                    AppPreferences.getInstance(context).setOverlayStatusShown(isChecked);
                    // send event
                    logEvent(isChecked ? "shake_open" : "shake_close", null);
                    LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(new Intent("com.dorvito.screen.recorder.action.SHAKE_STOP_REC"));
                }
                seekBar.setEnabled(isChecked);
                icon.setEnabled(isChecked);
                prompt.setEnabled(isChecked);
                if (isChecked) {
                    startShakeSensor();
                } else {
                    stopShakeSensor();
                }
            }
        });

        int dialogWidth = resources.getDimensionPixelSize(R.dimen.durec_shake_sensitivity_dialog_width);
        CustomDialog.DialogBuilder dlgBuilder = new CustomDialog.DialogBuilder(context);
        dlgBuilder.setWidth(dialogWidth);
        dlgBuilder.setTitle(R.string.durec_setting_shake_to_stop);
        dlgBuilder.setView(contentView);
        dlgBuilder.setShowCloseButton(true);
        dlgBuilder.setCancelable(true);
        CustomDialog dialog = dlgBuilder.create();

        // Outside touches do not close the dialog; it still closes through the close button or
        // back, since it is cancelable.
        dialog.setCanceledOnTouchOutside(false);
        // Dismissal always unregisters the test listener, so the shake vibration does not continue
        // after the dialog is gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopShakeSensor();
            }
        });
        dialog.show();
    }

    /**
     * Registered under the same key that stopShakeSensor removes; each shake gives a short
     * vibration through WindowGeometry.vibrateShort.
     */
    private void startShakeSensor() {
        SensorKeyManager.register(new SensorKeyManager.SensorKeyListener() {
            @Override
            public void onShake() {
                WindowGeometry.vibrateShort(DuRecorderApplication.getAppContext());
            }

            @Override
            public boolean isRecording() {
                return true;
            }

            @Override
            public String getKey() {
                return "sensor_key_setting";
            }
        });
    }

    private void stopShakeSensor() {
        SensorKeyManager.unregister("sensor_key_setting");
    }

    /**
     * Every event from this dialog is logged under the "settings_details" category with the given
     * action and label.
     */
    private static void reportEvent(String action, String label) {
        Analytics.logKeyValue("settings_details", action, label);
    }
}
