/*
 * Builds one process-wide Volley RequestQueue whose network is AudioDownloadNetwork; it is created
 * on first request and then reused.
 */
package com.dorvito.capturefree.recorder.base.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.dorvito.screen.recorder.config.DebugConfig;

import java.io.File;

public class RequestQueueHolder {

    private static RequestQueue requestQueue;

    /**
     * Uses a disk cache in downloadCache under the app cache dir, four network threads, and one
     * main-looper delivery shared by the queue and the network. The queue is started here.
     */
    private static void initQueue(Context context) {
        VolleyLog.DEBUG = DebugConfig.DEBUG;
        File cacheDir = new File(context.getCacheDir(), "downloadCache");
        HurlStack baseHttpStack = new HurlStack();
        ExecutorDelivery delivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
        AudioDownloadNetwork network = new AudioDownloadNetwork(baseHttpStack, delivery);
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network, 4, delivery);
        requestQueue.start();
    }

    /**
     * Creation is checked twice, once outside and once inside the lock. The context is used only
     * by the first call; later calls return the existing queue whatever context is passed.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            synchronized (RequestQueueHolder.class) {
                if (requestQueue == null) {
                    initQueue(context);
                }
            }
        }
        return requestQueue;
    }
}
