/*
 * Downloads a URL to a local file through a Volley AudioDownloadRequest on the shared request
 * queue. Start and failure events go to an optional listener through ThreadUtils.post. The tag is
 * set on the request so it can be cancelled by tag on the queue, and an optional retry policy
 * replaces the request's default.
 */
package com.dorvito.capturefree.recorder.base.download;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;

public class DownloadTask {

    private String savePath;
    private String url;
    private String tag;
    private AudioDownloadRequest.DownloadListener callback;
    private RetryPolicy retryPolicy;

    public DownloadTask(String savePath, String url, String tag,
                        AudioDownloadRequest.DownloadListener callback) {
        this.savePath = savePath;
        this.url = url;
        this.tag = tag;
        this.callback = callback;
    }

    /**
     * Must be set before start, since start reads it only while building the request.
     */
    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    /**
     * onStart is posted before savePath is checked, so an empty path gives onStart followed by
     * onFailure.
     */
    public void start() {
        if (callback != null) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });
        }

        if (TextUtils.isEmpty(savePath)) {
            Runnable errorRunnable = new Runnable() {
                @Override
                public void run() {
                    callback.onFailure("getSavedFilePath failed savePath:" + savePath);
                }
            };
            if (callback != null) {
                ThreadUtils.post(errorRunnable);
            }
            return;
        }


        File saveFile = new File(savePath);
        // Passing errorListener routes Volley errors to onErrorResponse below. That field is
        // initialized with the instance, so it is ready before start runs.
        request = new AudioDownloadRequest(url, saveFile, callback, errorListener);
        request.setTag((Object) tag);
        if(retryPolicy != null) {
            request.setRetryPolicy(retryPolicy);
        }
        RequestQueueHolder.getRequestQueue(DuRecorderApplication.getAppContext())
                .add(request);
    }

    private AudioDownloadRequest request;

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Logger.log("FileDownloadTask", "error:" +  volleyError.toString());
            if (callback != null) {
                // Uses the error's message when it is non-empty and otherwise falls back to its
                // toString text, so the listener never receives an empty reason.
                final String message = TextUtils.isEmpty(volleyError.getMessage()) ?
                        volleyError.toString() : volleyError.getMessage();
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(FormatUtils.format(message));
                    }
                });
            }
        }
    };
}
