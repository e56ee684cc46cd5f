/*
 * Holds one lazily created Volley request queue built on the application context, with static
 * helpers to add requests and cancel them by tag.
 */
package com.dorvito.capturefree.recorder.base.volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorvito.screen.recorder.DuRecorderApplication;

public class RequestQueues {

    private static volatile RequestQueue queue;

    private RequestQueues() {
    }

    /**
     * Double-checked locking: the unsynchronized first read skips the lock once the queue exists,
     * and volatile makes the fully built queue visible to other threads.
     */
    public static RequestQueue getQueue() {
        if (queue == null) {
            synchronized (RequestQueues.class) {
                if (queue == null) {
                    queue = Volley.newRequestQueue(DuRecorderApplication.getAppContext());
                }
            }
        }
        return queue;
    }

    public static void add(Request<?> request) {
        getQueue().add(request);
    }

    public static void cancelAll(String tag) {
        getQueue().cancelAll(tag);
    }
}
