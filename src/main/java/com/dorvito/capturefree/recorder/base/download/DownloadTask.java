package com.dorvito.capturefree.recorder.base.download;

import android.text.TextUtils;

import com.a.a.p;
import com.a.a.r;
import com.a.a.u;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;

/**
 * Starts one download of url into savePath and reports progress through callback. Start and error
 * notices are posted through ThreadUtils rather than called directly.
 */
public class DownloadTask {

    private String savePath;
    private String url;
    private String tag;
    private AudioDownloadRequest.DownloadListener callback;
    private r retryPolicy;

    public DownloadTask(String savePath, String url, String tag,
                        AudioDownloadRequest.DownloadListener callback) {
        this.savePath = savePath;
        this.url = url;
        this.tag = tag;
        this.callback = callback;
    }

    public void setRetryPolicy(r retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    /**
     * onStart is posted before savePath is checked, so an empty path gives onStart followed by
     * onError.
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
                    callback.onError("getSavedFilePath failed savePath:" + savePath);
                }
            };
            ThreadUtils.post(errorRunnable);
            return;
        }


        File saveFile = new File(savePath);
        request = new AudioDownloadRequest(url, saveFile, callback, errorListener);
        request.a((Object) tag);
        // Without a retryPolicy, the request keeps whatever policy it was built with.
        if(retryPolicy != null) {
            request.a(retryPolicy);
        }
        RequestQueueHolder.getRequestQueue(DuRecorderApplication.getAppContext())
                .a(request);
    }

    private AudioDownloadRequest request;

    /**
     * Uses the error's message, or its toString when the message is empty. With no callback, a
     * failure is only logged.
     */
    private p.a_2 errorListener = new p.a_2() {
        @Override
        public void a(u volleyError) {
            Logger.log("FileDownloadTask", "error:" +  volleyError.toString());
            if (callback != null) {
                final String message = TextUtils.isEmpty(volleyError.getMessage()) ?
                        volleyError.toString() : volleyError.getMessage();
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(FormatUtils.format(message));
                    }
                });
            }
        }
    };
}
