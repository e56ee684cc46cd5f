/*
 * Runs AudioDownloadRequest objects as resumable downloads on a Volley network thread.
 * performDownload loops: it has the request set a Range header from its tmp file, sends the
 * request through the HttpStack, and lets the request stream the body to disk. A 2xx status
 * returns a NetworkResponse. Timeouts and 401/403 go to the request's RetryPolicy and loop again,
 * and other failures end in a VolleyError. Each pass rebuilds the Range header, so a retry resumes
 * after the bytes already saved.
 */
package com.dorvito.capturefree.recorder.base.download;

import android.os.SystemClock;

import com.android.volley.AuthFailureError;
import com.android.volley.Network;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ResponseDelivery;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpStack;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectTimeoutException;

public class AudioDownloadNetwork implements Network {

    /**
     * An interface for the raw HTTP network calls.
     */
    private HttpStack httpStack;
    /**
     * The response delivery interface.
     */
    private ResponseDelivery responseDelivery;

    /**
     * The cast means only AudioDownloadRequest instances can run on this network; any other
     * Request type fails with ClassCastException.
     */
    @Override
    @Deprecated
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        return performDownload((AudioDownloadRequest) request);
    }

    /**
     * @param httpStack HTTP stack to be used
     */
    public AudioDownloadNetwork(HttpStack httpStack, ResponseDelivery responseDelivery) {
        this.httpStack = httpStack;
        this.responseDelivery = responseDelivery;
    }


    public NetworkResponse performDownload(AudioDownloadRequest request) throws VolleyError {
        Logger.log("AudioDownloadNetWork", "performDownloadRequest");

        // Each pass returns, throws, or comes back here once attemptRetry has allowed another try.
        // attemptRetry throws once the RetryPolicy runs out, and that is what ends the loop for
        // repeated timeouts.
        while (true) {
            Logger.log("AudioDownloadNetWork", "now");
            HttpResponse httpResponse = null;
            byte[] responseStatus = null;
            Map<String, String> responseHeaders = Collections.emptyMap();
            int statusCode = 0;
            StatusLine statusLine = null;
            long requestStart = SystemClock.elapsedRealtime();
            try {
                // Resume from what the tmp file already holds.
                request.addRangeHeader();
                httpResponse = httpStack.performRequest(request, request.getHeaders());
                Logger.log("AudioDownloadNetWork", "requestHeaders:" + request.getHeaders());
                statusLine = httpResponse.getStatusLine();
                statusCode = statusLine.getStatusCode();
                Logger.log("AudioDownloadNetWork", "statusCode:" + statusCode);

                responseHeaders = parseHeaders(httpResponse.getAllHeaders());

                // The body is written before the status is checked, so it reaches the file
                // whatever the status.
                responseStatus = request.writeResponseToFile(httpResponse, responseDelivery);
                logSlowResponse(SystemClock.elapsedRealtime() - requestStart, request, responseStatus, statusLine);
                // Non-2xx codes become an IOException so they share the failure handling below.
                if (statusCode < 200 || statusCode > 299) {
                    throw new IOException();
                }
                // Headers are not passed on; the result carries only the status and the returned
                // bytes.
                return new NetworkResponse(statusCode, responseStatus, null, false);
            } catch (SocketTimeoutException e) {
                attemptRetry("socket", request, new TimeoutError());
            } catch (ConnectTimeoutException e) {
                attemptRetry("connection", request, new TimeoutError());
            } catch (IOException e) {
                // No response object means the failure came before any reply arrived, so there is
                // no status to report.
                if (httpResponse == null) {
                    throw new NoConnectionError(e);
                }
                // An IOException thrown by writeResponseToFile also lands here, and the status is
                // read again from the response.
                statusCode = httpResponse.getStatusLine().getStatusCode();
                VolleyLog.e("Unexpected response code %d for %s", statusCode, request.getUrl());
                // writeResponseToFile returns null on every path, so responseStatus stays null
                // here. A non-2xx status then ends in NetworkError, and the 401/403 branch is
                // reached only when a body array is returned.
                if (responseStatus != null) {
                    NetworkResponse networkResponse = new NetworkResponse(statusCode, responseStatus, responseHeaders, false,
                            SystemClock.elapsedRealtime() - requestStart);
                    // Only 401 and 403 are retried, wrapped in AuthFailureError; any other code
                    // ends as a ServerError.
                    if (statusCode == HttpStatus.SC_UNAUTHORIZED ||
                            statusCode == HttpStatus.SC_FORBIDDEN) {
                        attemptRetry("auth",
                                request, new AuthFailureError(networkResponse));
                    } else {
                        throw new ServerError(networkResponse);
                    }
                } else {
                    throw new NetworkError((NetworkResponse) null);
                }
            }
        }
    }

    /**
     * Logs only when the request took over 3000 ms. The size prints as null when no body array
     * came back.
     */
    private void logSlowResponse(long requestLifetime, Request<?> request,
                                 byte[] responseStatus, StatusLine statusLine) {
        if (requestLifetime > 3000) {
            int rc = statusLine.getStatusCode();
            VolleyLog.d("AudioDownloadNetWork",
                    "HTTP response for request=<%s> [lifetime=%d], [size=%s], " + "[rc=%d], [retryCount=%s]",
                    request, requestLifetime, responseStatus != null ? Integer.valueOf(responseStatus.length) : "null",
                    rc, request.getRetryPolicy().getCurrentRetryCount());
        }
    }

    /**
     * The timeout is read first because a policy such as Volley's DefaultRetryPolicy grows it
     * inside retry. A VolleyError from retry means the retry budget is spent; it is rethrown after
     * a give-up marker, which ends performDownload.
     */
    private static void attemptRetry(String exceptionType, Request<?> request,
                                     VolleyError exception) throws VolleyError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        int oldTimeout = request.getTimeoutMs();
        try {
            Logger.warn("AudioDownloadNetWork", "attemptRetryOnException");
            retryPolicy.retry(exception);
        } catch (VolleyError e) {
            request.addMarker(
                    String.format("%s-timeout-giveup [timeout=%s]", exceptionType, oldTimeout));
            throw e;
        }
        request.addMarker(String.format("%s-retry [timeout=%s]", exceptionType, oldTimeout));
    }

    /**
     * Converts Headers[] to Map<String, String>.
     */
    protected static Map<String, String> parseHeaders(Header[] headers) {
        // Case-insensitive keys let content-range match Content-Range. When a header name repeats,
        // the last value wins.
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < headers.length; i++) {
            result.put(headers[i].getName(), headers[i].getValue());
        }
        return result;
    }
}
