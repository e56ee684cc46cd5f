package com.dorvito.capturefree.recorder.base.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.a.a.a.e_2;
import com.a.a.a.j;
import com.a.a.f_2;
import com.a.a.o;
import com.a.a.v;
import com.dorvito.screen.recorder.config.DebugConfig;

import java.io.File;

public class RequestQueueHolder {

    private static o requestQueue;

    private static void initQueue(Context context) {
        v.b = DebugConfig.DEBUG;
        // Downloads are cached on disk under "downloadCache" in the app cache directory.
        File cacheDir = new File(context.getCacheDir(), "downloadCache");
        j baseHttpStack = new j();
        f_2 delivery = new f_2(new Handler(Looper.getMainLooper()));
        AudioDownloadNetwork network = new AudioDownloadNetwork(baseHttpStack, delivery);
        requestQueue = new o(new e_2(cacheDir), network, 4, delivery);
        requestQueue.start();
    }

    /**
     * Only the first caller's context is used. The inner null check stops a thread that waited on
     * the lock from building a second queue.
     */
    public static o getRequestQueue(Context context) {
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
