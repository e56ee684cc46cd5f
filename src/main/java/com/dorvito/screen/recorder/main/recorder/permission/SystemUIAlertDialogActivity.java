/*
 * Shows a one-button warning that the system UI process crashed when recording started, and closes
 * itself when the dialog goes away. The analytics event is logged only when the user presses the
 * button.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;

/**
 * 此activity前台层级是个对话框，显示SystemUI Crash时的提示。
 * A dialog shows that SystemUI process is crashed when starting recording.
 */
public class SystemUIAlertDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is shown on every creation, and no intent extras are read.
        showCrashDialog(this);
    }

    private void showCrashDialog(Context context) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText((String) null);
        View view = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message))
                .setText(getString(R.string.durec_systemui_crashed_when_start_recording,
                        getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
        dialog.setCustomView(view);
        // Pressing the button dismisses the dialog and logs the acknowledgment; an outside tap
        // dismisses it without logging.
        dialog.setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Analytics.logKeyValue("record_details", "system_ui_crash_ok", null);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // Finishing on any dismissal means the screen never stays open without its dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
