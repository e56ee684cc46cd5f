/*
 * Builds a dialog that collects a playback speed from a 0 to 100 seek bar and a start and end time
 * from two pickers, then hands them to a SpeedDialogListener. The constructor inflates the layout,
 * binds the views and sizes the dialog. Callers then set the speed, both picker ranges and the
 * listener, and call show. Speed and seek bar progress are converted by a pair of piecewise-linear
 * mappings that put 1.0x at progress 50. The positive button checks the window before it reports
 * and dismisses, and the negative button and an outside touch both go through the dialog's cancel
 * listener.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.speed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.timepicker.TimePickerView;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;

/**
 * Dialog for choosing a playback speed between 0.25x and 2.0x and a start/end window. The listener
 * hears onConfirm only for a valid window, and onCancel on any cancel.
 */
public class SpeedDialog {
    private TextView titleView;

    private TextView curSpeedText;
    private SeekBar speedSeekBar;
    private TimePickerView startTimePicker;
    private TimePickerView endTimePicker;

    private CustomDialog dialog;
    private Context context;
    private SpeedDialogListener listener;

    public SpeedDialog(Context context) {
        this.context = context;
        this.dialog = new CustomDialog(context);
        // Inflated without a parent view; the dialog takes the view through setView just below.
        View permissionView = LayoutInflater.from(context.getApplicationContext())
                .inflate(R.layout.durec_speed_dialog, null);
        dialog.setView(permissionView);
        bindViews(permissionView);
        dialog.setTitleVisible(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The listener may still be null here if setListener was never called.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        // The width in pixels is four, three and two times three dimension resources, added
        // together.
        dialog.setWidth(context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.search_mag_icon) * 4
                + context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.search_go_btn) * 3
                + context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.spread) * 2);
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.durec_speed_dialog_title);
        titleView.setText(appstacks.message.R.string.ThemeOverlay_AppCompat_Dark_ActionBar);
        startTimePicker = view.findViewById(R.id.start_time_picker);
        endTimePicker = view.findViewById(R.id.end_time_picker);
        view.findViewById(R.id.neg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        view.findViewById(R.id.pos_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read at click time. A failed check shows a toast and returns without
                // dismissing, so the dialog stays open for correction.
                float speed = progressToSpeed(speedSeekBar.getProgress());
                long start = startTimePicker.getTime();
                long end = endTimePicker.getTime();
                if (start >= end) {
                    ToastUtils.showLong(R.string.durec_subtitles_time_warn);
                    return;
                }
                // Rejects windows shorter than 1000 in picker units: start 2000 with end 2500
                // passes the first check but fails here.
                if (start + 1000 > end) {
                    ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
                    return;
                }
                if (listener != null) {
                    listener.onConfirm(speed, start, end);
                }
                // Dismiss rather than cancel, so a confirmed choice does not also fire onCancel.
                dialog.dismiss();
            }
        });

        ((TextView) view.findViewById(R.id.min_speed)).setText(String.format("%.2fx", Float.valueOf(0.25f)));
        ((TextView) view.findViewById(R.id.max_speed)).setText(String.format("%.2fx", Float.valueOf(2.0f)));

        curSpeedText = view.findViewById(R.id.cur_speed);
        speedSeekBar = view.findViewById(R.id.speed_seek_bar);
        // The range 0 to 100 matches the clamping in progressToSpeed, and the default speed of
        // 1.0x lands at progress 50.
        speedSeekBar.setMax(100);
        speedSeekBar.setProgress(speedToProgress(1.0f));
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every progress change, including the programmatic ones from
                // setSpeed.
                curSpeedText.setText(String.format("%.2fx", Float.valueOf(progressToSpeed(progress))));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TrimDetailsReport.reportSpeedSlide();
            }
        });
    }

    /**
     * Maps seek bar progress 0~50 linearly to 0.25x~1.0x and 50~100 to 1.0x~2.0x.
     */
    private float progressToSpeed(int progress) {
        // Clamping first keeps the result within 0.25x to 2.0x. For example, progress 25 gives
        // 0.25 + 0.25 * 1.5 = 0.625x, and progress 75 gives 0.75 * 2 = 1.5x.
        progress = Math.min(100, progress);
        progress = Math.max(0, progress);
        float fp = progress / 100f;
        // The exact midpoint returns 1 directly, where both linear pieces meet.
        if (fp == 0.5f) {
            return 1;
        }
        if (fp < 0.5f) {
            return 0.25f + fp * 1.5f;
        } else {
            return fp * 2;
        }
    }

    /**
     * Inverse of progressToSpeed: below 1.0x it solves speed = 0.25 + 1.5p for p, and above it p =
     * speed / 2. The int cast truncates, so 0.5x gives 16, which reads back as 0.49x.
     */
    private int speedToProgress(float speed) {
        speed = Math.min(2.0f, speed);
        speed = Math.max(0.25f, speed);
        if (speed == 1) {
            return 50;
        } else if (speed < 1) {
            return (int) ((speed * 2 / 3 - 1 / 6f) * 100);
        } else {
            return (int) (speed * 50);
        }
    }

    public void setSpeed(float speed) {
        // Unlike speedToProgress, which clamps, this rejects out-of-range values. It sets the
        // label directly too, in the same format as the seek bar listener.
        if (speed > 2 || speed < 0.25) {
            throw new IllegalArgumentException("speed should between 0.25~2.0");
        }
        speedSeekBar.setProgress(speedToProgress(speed));
        curSpeedText.setText(String.format("%.2fx", speed));
    }

    public void setStartRange(long minRange, long maxRange, long curPosition) {
        // The longs are cast to int, so the range and position must fit in an int.
        startTimePicker.setRange((int) minRange, (int) maxRange, (int) curPosition);
    }

    public void setEndRange(long minRange, long maxRange, long curPosition) {
        endTimePicker.setRange((int) minRange, (int) maxRange, (int) curPosition);
    }

    public void setListener(SpeedDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public interface SpeedDialogListener {
        void onConfirm(float speed, long startTime, long endTime);

        void onCancel();
    }

}
