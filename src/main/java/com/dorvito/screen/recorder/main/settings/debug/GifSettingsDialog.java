/*
 * Builds a dialog with two seek bars for the GIF frame delay and quality stored in GifPreferences.
 * Each bar starts at the stored value minus a fixed offset, and the number beside it is shown
 * through showValue. A listener per bar records progress while the user drags. It clamps, displays
 * and saves the offset value only when the touch ends, so intermediate positions are never written
 * to preferences. The dialog itself is a CustomDialog built with a close button and dismissed by
 * cancel or outside touch.
 */
package com.dorvito.screen.recorder.main.settings.debug;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.gif.GifPreferences;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class GifSettingsDialog {

    public void showGifDelayQualityDialog(final Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View contentView = layoutInflater.inflate(R.layout.durec_gif_delay_quality_dialog, null);
        TextView gifDelayReduceTv = (TextView) contentView.findViewById(R.id.gif_delay_reduce);
        gifDelayReduceTv.setText("- " + "延迟");
        TextView gifDelayIncreaseTv = (TextView) contentView.findViewById(R.id.gif_delay_increase);
        gifDelayIncreaseTv.setText("+ " + "延迟");
        TextView gifQualityReduceTv = (TextView) contentView.findViewById(R.id.gif_quality_reduce);
        gifQualityReduceTv.setText("- " + "质量");
        TextView gifQualityIncreaseTv = (TextView) contentView.findViewById(R.id.gif_quality_increase);
        gifQualityIncreaseTv.setText("+ " + "质量");

        final TextView delayValueTv = (TextView) contentView.findViewById(R.id.gif_delay_seekbar_value);
        final TextView qualityValueTv = (TextView) contentView.findViewById(R.id.gif_quality_seekbar_value);

        SeekBar delaySeekBar = (SeekBar) contentView.findViewById(R.id.gif_delay_seekbar);
        SeekBar qualitySeekBar = (SeekBar) contentView.findViewById(R.id.gif_quality_seekbar);

        // GifPreferences.getInstance is called once per value, and both reads happen before any
        // listener is attached, so these initial setProgress calls reach no listener.
        int gifDelay = GifPreferences.getInstance(context).getDelay();
        int gifQuality = GifPreferences.getInstance(context).getQuality();
        delaySeekBar.setProgress(gifDelay - 100);// progress 0..900 maps to delay 100..1000
        qualitySeekBar.setProgress(gifQuality - 5);// progress 0..15 maps to quality 5..20
        showValue(delayValueTv, gifDelay);
        showValue(qualityValueTv, gifQuality);

        // Saving happens in onStopTrackingTouch rather than onProgressChanged, so one drag
        // produces a single preferences write with the final position.
        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress read when the touch starts, then the last progress reported by
            // onProgressChanged, kept until the touch ends; it starts at 0.
            int progress = 0;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clamping keeps the saved delay within 100..1000 whatever maximum the layout
                // gives the bar, e.g. progress 950 becomes 900 and is saved as delay 1000.
                if (progress < 0) {
                    progress = 0;
                } else if (progress > 900) {
                    progress = 900;
                }
                showValue(delayValueTv, progress + 100);
                GifPreferences.getInstance(context).setDelay(progress + 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Seeding from the bar at touch start means a tap without movement re-saves the
                // current position instead of a stale value from an earlier drag.
                progress = seekBar.getProgress();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The parameter shadows the field, so the qualifier is needed to store it; without
                // it the field would stay at its touch-start value.
                this.progress = progress;
            }
        });

        // Same scheme as the delay bar with a 5 offset and a 0..15 clamp, e.g. progress 20 becomes
        // 15 and is saved as quality 20.
        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progress < 0) {
                    progress = 0;
                } else if (progress > 15) {
                    progress = 15;
                }
                showValue(qualityValueTv, progress + 5);
                GifPreferences.getInstance(context).setQuality(progress + 5);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progress = seekBar.getProgress();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                this.progress = progress;
            }
        });

        // The dialog width comes from a dimension resource and is passed to the builder as a pixel
        // size.
        int dialogWidth = context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.wrap_content);
        CustomDialog.DialogBuilder dlgBuilder = new CustomDialog.DialogBuilder(context);
        dlgBuilder.setWidth(dialogWidth);
        dlgBuilder.setTitle("调整GIF图片的延迟和质量");
        dlgBuilder.setView(contentView);
        dlgBuilder.setShowCloseButton(true);
        dlgBuilder.setCancelable(true);
        CustomDialog dialog = dlgBuilder.create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Hands the text update to ThreadUtils.runOnUiThread; the view and value are final so the
     * Runnable can capture them.
     */
    private void showValue(final TextView textView, final int value) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(String.valueOf(value));
            }
        });
    }
}
