/*
 * Turns YouTube JSON API errors into string keys and readable messages for reporting. It also
 * holds predicates that match the error code and first reason of a YoutubeErrorWrapper, or the
 * message of an exception. Every JSON error is read through a fresh YoutubeErrorWrapper. Any other
 * exception falls back to its own message, or to null for the key.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.analytics;

import android.content.Intent;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeErrorHelper {

    private static boolean isQuotaExceeded(YoutubeErrorWrapper errorWrapper) {
        // Both must match: the code 403 with a different reason, or this reason under another
        // code, gives false.
        return 403 == errorWrapper.getCode() && "quotaExceeded".equals(errorWrapper.getReason());
    }

    public static boolean isSignupRequired(YoutubeErrorWrapper errorWrapper) {
        // Compares only the first reason, so either of the two reason strings counts, whatever the
        // code.
        return TextUtils.equals(errorWrapper.getReason(), "liveStreamingNotEnabled") ||TextUtils.equals(errorWrapper.getReason(), "youtubeSignupRequired");
    }

    private static boolean isEmptyNameError(Exception e) {
        // Only an IllegalArgumentException whose message contains this exact phrase matches; a
        // null message gives false.
        return e instanceof IllegalArgumentException && e.getMessage() != null &&
                e.getMessage().contains("the name must not be empty");
    }

    private static boolean isServerError(YoutubeErrorWrapper errorWrapper) {
        return 500 == errorWrapper.getCode();
    }


    private static boolean isNetworkError(IOException e) {
        String message = e.getMessage();
        // Trimming lets " NetworkError\n" match; a null message gives false.
        return message != null && "NetworkError".equals(message.trim());
    }

    private static boolean isInvalidTitle(YoutubeErrorWrapper errorWrapper) {
        return 400 == errorWrapper.getCode() && "invalidTitle".equals(errorWrapper.getReason());
    }

    private static boolean isInvalidDescription(YoutubeErrorWrapper errorWrapper) {
        return 400 == errorWrapper.getCode() && "invalidDescription".equals(errorWrapper.getReason());
    }

    private static boolean isInvalidScheduledEndTime(YoutubeErrorWrapper errorWrapper) {
        return 400 == errorWrapper.getCode() && "invalidScheduledEndTime".equals(errorWrapper.getReason());
    }

    /**
     * Joins code, reason and message with underscores. Example: 403, quotaExceeded and "Quota hit"
     * give "403_quotaExceeded_Quota hit". With no error details the key is "0_null_null", because
     * concatenating null gives "null". Exceptions that are not YouTube JSON errors return null.
     */
    public static String buildErrorKey(Exception e) {
        if (e instanceof YouTubeJsonResponseException) {
            YoutubeErrorWrapper errorWrapper = new YoutubeErrorWrapper((YouTubeJsonResponseException) e);
            int code = errorWrapper.getCode();
            String message = errorWrapper.getMessage();
            String reason = errorWrapper.getReason();
            return (code + "_" + reason + "_" + message);
        }
        return null;
    }


    private static boolean isRetryable(Exception e) {
        return false;
    }

    public static ErrorResult getErrorResult(Exception e) {
        return null;
    }

    public static class ErrorResult {
        /**
         * Fields are package-private and intent has no setter, so getIntent gives null unless code
         * in this package assigns it.
         */
        int code;
        String message;
        Intent intent;

        public ErrorResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public Intent getIntent() {
            return intent;
        }
    }

    /**
     * Builds "reason : message" with all whitespace taken out of the message part. Example:
     * invalidTitle and "Title is bad" give "invalidTitle : Titleisbad". A reason alone gives just
     * the reason, and neither gives an empty string. Other exceptions return getMessage(), which
     * may be null.
     */
    public static String buildErrorMessage(Exception e) {
        String message;
        if (e instanceof YouTubeJsonResponseException) {
            YoutubeErrorWrapper errorWrapper = new YoutubeErrorWrapper((YouTubeJsonResponseException) e);
            message = errorWrapper.getMessage();
            String reason = errorWrapper.getReason();
            StringBuilder builder = new StringBuilder();
            // The " : " divider appears only when both parts are non-empty, so a lone part has no
            // dangling separator.
            boolean hasDivider = !TextUtils.isEmpty(reason) && !TextUtils.isEmpty(message);
            if (!TextUtils.isEmpty(reason)) {
                builder.append(reason);
            }
            if (hasDivider) {
                builder.append(" : ");
            }
            if (!TextUtils.isEmpty(message)) {
                try {
                    // strip all whitespace from the message
                    Pattern p = Pattern.compile("\\s*|\t|\r|\n");
                    Matcher matcher = p.matcher(message);
                    String afterReplace = matcher.replaceAll("");
                    builder.append(afterReplace);
                } catch (Exception e1) {
                    builder.append(message);
                }
            }
            message = builder.toString();
        } else {
            message = e.getMessage();
        }
        return message;
    }
}
