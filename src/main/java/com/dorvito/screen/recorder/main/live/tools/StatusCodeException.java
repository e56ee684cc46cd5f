/*
 * An IOException that carries the unexpected status code a request returned, readable through
 * getStatusCode.
 */
package com.dorvito.screen.recorder.main.live.tools;

import android.support.annotation.Keep;

import java.io.IOException;

/**
 * 请求api，返回非预期的状态码
 */

@Keep
public class StatusCodeException extends IOException {
    private int mStatusCode;

    public StatusCodeException(final int statusCode, final String message){
        // The message joins both parts, e.g. status error: 404: Not Found.
        super("status error: " + statusCode + ": " + message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
