/*
 * Base for background tasks whose failures must reach the live error report: call() runs compute()
 * and, if it throws, reports the exception and rethrows it unchanged.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast;

import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeErrorWrapper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;

import java.util.concurrent.Callable;

public abstract class ReportingCallable<V> implements Callable<V> {
    @Override
    public final V call() {
        try {
            return compute();
        } catch (Exception e) {
            reportError(e);
            // compute() declares no checked exceptions, so e can only be unchecked here and is
            // rethrown from call() without a throws clause.
            throw e;
        }
    }

    private void reportError(Throwable throwable) {
        int code = 0;
        String message = null;
        if (throwable instanceof YouTubeJsonResponseException) {
            YoutubeErrorWrapper wrapper = new YoutubeErrorWrapper((YouTubeJsonResponseException) throwable);
            code = wrapper.getCode();
            message = wrapper.getMessage();
        } else {
            code = -1;
        }
        // Example: a YouTube error with code 400 and message badRequest is reported as
        // 400_badRequest, and any other exception as -1.
        String errorMessage = String.valueOf(code);
        if (message != null && (message.trim().length() > 0)) {
            errorMessage = errorMessage + "_" + message;
        }
        LiveReport.reportLiveError("YouTube", errorMessage, throwable);
    }

    protected abstract V compute();
}
