/*
 * Formats durations, grouped numbers and local date-times, and compares two instants by calendar
 * day in the default time zone. formatNumber keeps one DecimalFormat cached per language string
 * and rebuilds it when that string changes.
 */
package com.dorvito.screen.recorder.utils;

import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {
    private static int[] digitBuffer = new int[10];
    private static DecimalFormat numberFormat;
    private static String cachedLanguage;

    /**
     * Hours appear when non-zero or requested, and every field is zero-padded to at least two
     * digits. So 3,725,000 ms gives "01:02:05", and 65,000 ms without hours gives "01:05".
     */
    public static String formatDuration(long ms, boolean includeHours) {
        long hour = ms / (60 * 60 * 1000);
        long min = (ms / (60 * 1000)) % 60;
        long sec = ((ms / 1000) % 60);
        StringBuilder sb = new StringBuilder();
        if (hour > 0 || includeHours) {
            if (hour < 10) {
                sb.append('0');
            }
            sb.append(hour);
            sb.append(':');
        }
        if (min < 10) {
            sb.append('0');
        }
        sb.append(min);
        sb.append(':');
        if (sec < 10) {
            sb.append('0');
        }
        sb.append(sec);
        return sb.toString();
    }

    public static String formatDuration(long ms) {
        return formatDuration(ms, false);
    }

    /**
     * stringTag is a string resource id whose text is used as the locale language. With it,
     * 1234567 is grouped in threes using that locale's separator, for example "1,234,567".
     */
    public static String formatNumber(long number, int stringTag) {
        String language = DuRecorderApplication.getAppContext().getString(stringTag);
        if (cachedLanguage == null || !TextUtils.equals(language, cachedLanguage)) {
            Logger.log("TimeUtil", "[formatNumberWithDelimiter] language changed from " +
                    cachedLanguage + " to " + language);
            numberFormat = null;
            cachedLanguage = language;
        }
        if (numberFormat == null) {
            numberFormat = new DecimalFormat("#,###", new DecimalFormatSymbols(new Locale(cachedLanguage)));
        }
        return numberFormat.format(number);
    }

    /**
     * Each instant is shifted by the zone offset in force at that moment, then divided into whole
     * 86,400,000 ms days; equal day numbers mean the same local date.
     */
    public static boolean isSameDay(long time1InMs, long time2InMs) {
        long offset1 = time1InMs + TimeZone.getDefault().getOffset(time1InMs);
        long offset2 = time2InMs + TimeZone.getDefault().getOffset(time2InMs);
        return offset1 / (24 * 60 * 60 * 1000) == offset2 / (24 * 60 * 60 * 1000);
    }

    public static String formatDateTime(long ms) {
        String dateTime = "";
        try {
            Date date = new Date(ms);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            dateTime = formatter.format(date);
        } catch (Exception ignore) {
            // ignore
        }
        return dateTime;
    }
}
