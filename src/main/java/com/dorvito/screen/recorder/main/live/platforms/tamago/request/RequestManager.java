/*
 * Keeps one process-wide Volley queue and tags each added request so a group can be cancelled
 * together. The tag tamrequmanager is used when none is given.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.request;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorvito.screen.recorder.DuRecorderApplication;

public class RequestManager {

    private volatile static RequestQueue queue;

    private RequestManager() {
    }

    public static RequestQueue getQueue() {
        // Double-checked locking on the volatile field creates the queue only once, from the
        // application context, even when the first calls happen at the same time.
        if (queue == null) {
            synchronized (RequestManager.class) {
                if (queue == null) {
                    queue = Volley.newRequestQueue(DuRecorderApplication.getAppContext());
                }
            }
        }
        return queue;
    }

    public static void addRequest(Request request) {
        addRequestWithTag(request, "tamrequmanager");
    }

    public static void addRequestWithTag(Request request, String tag) {
        if (request == null) {
            return;
        }
        request.setTag((Object) (TextUtils.isEmpty(tag) ? "tamrequmanager" : tag));
        getQueue().add(request);
    }

    public static void cancelAll(String tag) {
        String queueTag = TextUtils.isEmpty(tag) ? "tamrequmanager" : tag;
        // Creates the queue if none exists yet, so cancelling before any request is added never
        // hits a null queue.
        getQueue().cancelAll(queueTag);

    }
}
