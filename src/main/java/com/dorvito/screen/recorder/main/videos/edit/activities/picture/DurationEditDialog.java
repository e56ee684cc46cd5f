/*
 * Wraps a CustomDialog holding start and end time pickers and reports the chosen pair through
 * DurationListener. Confirm passes only when the end is at least 1000 ms after the start, and then
 * onConfirm is called before the dialog is dismissed. Any other dismissal, by the negative button
 * or a touch outside, reports onCancel.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.picture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.timepicker.TimePickerView;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;

/**
 * Show a duration edit dialog
 */

public class DurationEditDialog {
    private TimePickerView startPicker;
    private TimePickerView endPicker;
    private DurationListener listener;
    private CustomDialog dialog;
    private boolean confirmed;

    public DurationEditDialog(Context context) {
        dialog = new CustomDialog(context);
        View alertLayout = LayoutInflater.from(context.getApplicationContext())
                .inflate(R.layout.durec_picture_display_duration_edit_dialog, null);
        dialog.setContentLayout(alertLayout);
        bindViews(alertLayout);
        dialog.setCloseButtonVisible(false);
        dialog.setCanceledOnTouchOutside(true);
        // Every dismissal goes through here, so onCancel fires unless confirm set the flag first.
        dialog.setOnDismissListener(dialogInterface -> {
            if (!confirmed && listener != null) {
                listener.onCancel();
            }
        });
        dialog.setTitle(R.string.durec_picture_display_duration_dialog_title);
        // The dialog width is the sum of four, three and two times three dimension resources.
        int width = context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.search_mag_icon) * 4
                + context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.search_go_btn) * 3
                + context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.spread) * 2;
        dialog.setDialogWidth(width);
    }

    private void bindViews(View v) {
        startPicker = (TimePickerView) v.findViewById(R.id.start_time_picker);
        endPicker = (TimePickerView) v.findViewById(R.id.end_time_picker);
        v.findViewById(R.id.neg_btn).setOnClickListener(v1 -> dialog.dismiss());
        v.findViewById(R.id.pos_btn).setOnClickListener(v12 -> {
            long startTime = startPicker.getTime();
            long endTime = endPicker.getTime();
            // Example: start 3000 and end 3500 fail the second check because 4000 > 3500; both
            // failing branches show a toast and leave the dialog open.
            if (startTime >= endTime) {
                ToastUtils.showLong(R.string.durec_subtitles_time_warn);
            } else if (startTime + 1000L > endTime) {
                ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
                return;
            } else {
                // Set before dismiss, so the dismiss listener does not also report onCancel.
                confirmed = true;
                if (listener != null) {
                    listener.onConfirm(startTime, endTime);
                }
                dialog.dismiss();
            }

        });
    }

    public void setStartRange(long min, long max, long value) {
        // The long values are narrowed to int for the picker.
        startPicker.setRange((int)min,(int)max,(int)value);
    }

    public void setEndRange(long min, long max, long value) {
        endPicker.setRange((int)min,(int)max,(int)value);
    }

    /**
     * Set duration listener
     */
    public void setListener(DurationListener l) {
        this.listener = l;
    }

    /**
     * Show dialog
     */
    public void show() {
        dialog.show();
    }

    public interface DurationListener {
        void onCancel();

        void onConfirm(long start, long end);
    }
}
