/*
 * Turns the stored watermark-disable duration into display text and starts the disable window by
 * writing its start and expiry times to WatermarkAdPrefs.
 */
package com.dorvito.screen.recorder.main.settings.watermark;

import android.content.Context;
import android.text.format.DateUtils;

import appstacks.message.R;

public class WatermarkTimeUtils {

  public static String formatDuration(Context context) {
    int durationHours = WatermarkAdPrefs.getInstance(context).getDurationHours();
    String duration;
    // Under 24 hours the text shows hours; otherwise whole days by integer division, so 36 hours
    // shows 1 day.
    if (durationHours < 24) {
      duration = context.getString(R.string.Theme_MaterialComponents_DialogWhenLarge, durationHours);
    } else {
      int durationDay = durationHours / 24;
      duration = context.getString(R.string.Theme_MaterialComponents_Dialog_MinWidth, durationDay);
    }
    return  duration;
  }

  public static String formatDisableDuration(Context context) {
    String text;
    int durationHours = WatermarkAdPrefs.getInstance(context).getDurationHours();
    // Here the cutoff is 48 hours instead, so 24 or 36 hours still read as hours, while 72 reads
    // as 3 days.
    if (durationHours < 48) {
      text = context.getString(com.dorvito.capturefree.recorder.R.string.durec_success_disable_watermark_hours,
          durationHours);
    } else {
      text = context.getString(com.dorvito.capturefree.recorder.R.string.durec_success_disable_watermark_day,
          durationHours / 24);
    }
    return text;
  }

  public static void startDisableWatermark(Context context) {
    int durationHours = WatermarkAdPrefs.getInstance(context).getDurationHours();
    final long now = System.currentTimeMillis();
    WatermarkAdPrefs.getInstance(context).setStartTime(now);
    // HOUR_IN_MILLIS is a long, so the product is computed in long and does not overflow int; 24
    // hours puts the expiry 86,400,000 ms after now.
    WatermarkAdPrefs.getInstance(context).setExpireTime(now + durationHours * DateUtils.HOUR_IN_MILLIS);
  }
}
