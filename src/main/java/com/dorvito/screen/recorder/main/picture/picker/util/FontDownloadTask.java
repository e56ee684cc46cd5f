/*
 * Downloads a file's raw bytes with a Volley GET request. A task stores the URL and the success
 * listener. start() wraps them in a request and adds it to the shared queue, where Volley parses
 * the body and later hands it to the listener. Failures reach only the built-in logging listener.
 */
package com.dorvito.screen.recorder.main.picture.picker.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorvito.capturefree.recorder.base.volley.RequestQueues;
import com.dorvito.screen.recorder.utils.Logger;

public class FontDownloadTask {
    private String url;
    private Response.Listener<byte[]> listener;
    /**
     * Errors are only logged here. A failed download therefore never reaches the caller, whose
     * success listener is the only callback it gets.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.debug("FontDownloadTask", "error:" + error.getMessage());
        }
    };

    public FontDownloadTask(String url, Response.Listener<byte[]> listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Each call builds and queues a new request, so calling start() twice downloads the file
     * twice.
     */
    public void start() {
        FontDownloadRequest fontDownloadRequest = new FontDownloadRequest(url, listener, errorListener);
        RequestQueues.add(fontDownloadRequest);
    }

    static class FontDownloadRequest extends Request<byte[]> {

        private Response.Listener<byte[]> successListener;

        @Override
        protected void deliverResponse(byte[] response) {
            deliverBytes(response);
        }

        public FontDownloadRequest(String url,
                                   Response.Listener<byte[]> successListener,
                                   Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            this.successListener = successListener;
        }

        /**
         * A null body becomes a ParseError, which goes to the logging error listener. Otherwise
         * the bytes are returned together with cache metadata parsed from the response headers.
         */
        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            byte[] responseFileBytes = response.data;
            if (responseFileBytes == null) {
                return Response.error(new ParseError(response));
            }
            return Response.success(responseFileBytes, HttpHeaderParser.parseCacheHeaders(response));
        }

        protected void deliverBytes(byte[] response) {
            successListener.onResponse(response);
        }

    }
}
