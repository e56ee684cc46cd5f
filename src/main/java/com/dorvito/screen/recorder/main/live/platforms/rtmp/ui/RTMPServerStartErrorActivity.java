/*
 * Dialog-only page shown after an RTMP start fails. It shows the error layout in a CustomDialog
 * and finishes itself whenever the dialog is dismissed, including by an outside touch. The modify
 * button opens EditServerActivity with the source tag "launch_fail". start adds the new-task flag
 * so it can be launched from an application context.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.ui.CustomDialog;

public class RTMPServerStartErrorActivity extends QuitReceiverActivity {

    private CustomDialog errorDialog;

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, RTMPServerStartErrorActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView =  LayoutInflater.from(this).inflate(R.layout.durec_rtmp_server_edit_dialog_layout, null);

        errorDialog = new CustomDialog(this);
        errorDialog.setDialogWidth(-2);
        errorDialog.setCustomView(contentView);
        errorDialog.setCanceledOnTouchOutside(true);
        errorDialog.setOnDismissListener(dialog -> finish());
        errorDialog.setMarginTop(0);
        errorDialog.show();
        contentView.findViewById(R.id.modify_btn).setOnClickListener(v -> {
            // Dismissing first also finishes this activity through the dismiss listener, and then
            // the editor opens.
            errorDialog.dismiss();
            EditServerActivity.start(this, "launch_fail");
        });
    }

    @Override
    public String getActivityAlias() {
        return "RTMPServerStartErrorActivity";
    }

    @Override
    protected String applyStoredLocale() {
        return "rtmp";
    }
}
