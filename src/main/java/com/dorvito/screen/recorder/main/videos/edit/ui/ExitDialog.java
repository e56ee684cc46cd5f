/*
 * A dialog with no title and two buttons. Each button first dismisses the dialog and then calls
 * the matching ExitCallback method, so the callback runs after the dialog is gone. The callback
 * must not be null, since both buttons call it without a check.
 */
package com.dorvito.screen.recorder.main.videos.edit.ui;

import android.content.Context;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.ui.CustomDialog;

/**
 * Asked before an export while the "receive ad" program is on: confirm exports with the sponsor
 * content, cancel exports the plain edit.
 */
public class ExitDialog extends CustomDialog {

    public interface ExitCallback {
        void onConfirm();

        void onCancel();
    }

    public ExitDialog(Context context, ExitCallback callback) {
        super(context);
        setTitleVisible(false);
        setMessage(R.string.durec_video_edit_export_with_ad);
        setPositiveButton(R.string.durec_video_edit_export_with_ad_yes, (dialog, which) -> {
            dialog.dismiss();
            callback.onConfirm();
        });
        setNegativeButton(R.string.durec_video_edit_export_with_ad_no, (dialog, which) -> {
            dialog.dismiss();
            callback.onCancel();
        });
    }
}
