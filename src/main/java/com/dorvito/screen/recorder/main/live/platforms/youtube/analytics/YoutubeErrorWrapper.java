/*
 * Wraps a YouTubeJsonResponseException and reads its code, message and first reason from the JSON
 * error details. Each getter copes with missing details, so callers get 0 or null instead of an
 * exception.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.analytics;

import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonError;
import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;

import java.util.List;

public class YoutubeErrorWrapper {
    private YouTubeJsonError errorDetails;
    private YouTubeJsonError.ErrorInfo firstError;
    private YouTubeJsonResponseException exception;

    public YoutubeErrorWrapper(YouTubeJsonResponseException exception) {
        this.exception = exception;
        // The details may be null; every getter below checks this and then gives 0 or null.
        errorDetails = this.exception.getErrorDetails();
    }

    public int getCode() {
        return errorDetails != null ? errorDetails.getCode() : 0;
    }

    public String getMessage() {
        return errorDetails != null ? errorDetails.getMessage() : null;
    }

    /**
     * Takes the reason from the first entry of the errors list only, and stores that entry in
     * firstError as a side effect. A null or empty list, or a null first entry, gives null.
     */
    public String getReason() {
        if (errorDetails != null) {
            List<YouTubeJsonError.ErrorInfo> errors = errorDetails.getErrors();
            if (errors != null && errors.size() > 0) {
                firstError = errors.get(0);
                return firstError != null ? firstError.getReason() : null;
            }
        }
        return null;
    }
}
