/*
 * Formatting uses BigDecimal half-up rounding, with trailing zeros stripped in the compact forms,
 * and Locale.US wherever String.format is used, so the decimal point is always a dot. Amounts in
 * cents are divided by 100 and then formatted to two decimals like formatMoney(double). Many
 * methods are just other names for another method and give the same result.
 */
package com.dorvito.screen.recorder.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Numbers, amounts, sizes and messages formatted for display.
 */
public class FormatUtils {

    /** Counts as 999, 1.2K, 3.4M. */
    public static String formatCount(float count) {
        if (count < 1000) {
            // The cast truncates, so 999.9 shows as 999, while 1000 moves to the K form.
            return String.valueOf((long) count);
        } else if (count < 1000000) {
            // For example, 1250 gives 1.25, which rounds half up to 1.3, so "1.3K"; 2000 gives
            // "2K" because the trailing zero is stripped.
            return trim(count / 1000f, 1) + "K";
        }
        return trim(count / 1000000f, 1) + "M";
    }

    public static String formatCount(long count) {
        return formatCount((float) count);
    }

    public static String formatNumber(float count) {
        return formatCount(count);
    }

    /** At most two decimals, without trailing zeros: 12, 12.5, 12.25. */
    public static String format(float value) {
        return trim(value, 2);
    }

    /** Rounded half up to the given decimals, then written with the String.format pattern. */
    public static String format(double value, int decimals, String pattern) {
        // new BigDecimal(double) takes the binary value exactly, so 2.675 is really 2.67499… and
        // rounds to 2.67, not 2.68.
        double rounded = new BigDecimal(value).setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
        return String.format(Locale.US, pattern, rounded);
    }

    /** A message for display: trimmed, empty for null. */
    public static String format(String message) {
        return message == null ? "" : message.trim();
    }

    public static String formatMessage(String message) {
        return format(message);
    }

    public static String formatMoney(double amount) {
        return format(amount, 2, "%.2f");
    }

    /** The receive-ad program's amounts, given in cents, as dollars with two decimals. */
    public static String formatMoney(long cents) {
        return formatCents(cents);
    }

    public static String formatAmount(long cents) {
        return formatCents(cents);
    }

    /** An amount given in cents, as dollars with two decimals. */
    public static String formatCents(long cents) {
        // For example, 1999 cents is 19.99 and gives "19.99", and 5 cents gives "0.05".
        return formatMoney(cents / 100d);
    }

    /** A rate range in percent: "5%" or "5%-8%". */
    public static String formatRate(long maxRate, long minRate) {
        // Equal bounds give a single figure; otherwise the lower bound comes first, so max 8 and
        // min 5 give "5%-8%".
        return maxRate == minRate ? maxRate + "%" : minRate + "%-" + maxRate + "%";
    }

    /** Bytes as megabytes with two decimals (the caller adds the unit). */
    public static String formatSize(long bytes) {
        // For example, 1,572,864 bytes is 1.5 MB and gives "1.50".
        return String.format(Locale.US, "%.2f", bytes / (1024f * 1024f));
    }

    /** Bytes with their unit: 512B, 1.5KB, 2.25MB, 1.1GB. */
    public static String formatFileSize(long bytes) {
        // Each tier divides by 1024, not 1000; for example, 1536 bytes gives "1.5KB".
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return trim(bytes / 1024d, 2) + "KB";
        } else if (bytes < 1024L * 1024 * 1024) {
            return trim(bytes / (1024d * 1024), 2) + "MB";
        }
        return trim(bytes / (1024d * 1024 * 1024), 2) + "GB";
    }

    public static boolean isEmail(String text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /** Drops control characters and the characters < > " \ that titles may not hold. */
    public static String filterIllegalChars(String text) {
        // For example, 'My "Clip" <1>' becomes 'My Clip 1'.
        return text == null ? null : text.replaceAll("[\\p{Cntrl}<>\"\\\\]", "");
    }

    private static String trim(double value, int decimals) {
        // toPlainString after stripTrailingZeros keeps 1200.00 from coming out in exponent form as
        // "1.2E+3"; it gives "1200".
        return new BigDecimal(value).setScale(decimals, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
    }
}
