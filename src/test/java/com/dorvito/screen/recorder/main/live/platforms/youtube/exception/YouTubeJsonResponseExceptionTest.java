/*
 * Checks that YouTubeJsonResponseException.parseError, given a 503 status and the body "{}", still
 * builds an exception whose error details report code 503.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.exception;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

public class YouTubeJsonResponseExceptionTest {

    /** An error reply without its "error" object still becomes an exception that carries the HTTP code. */
    @Test
    public void errorReplyWithoutAnErrorObjectKeepsItsCode() {
        // OkHttp builds this body in memory, so no network is involved.
        ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "{}");
        YouTubeJsonResponseException e = new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(503, body));
        assertEquals(503, e.getErrorDetails().getCode());
    }
}
