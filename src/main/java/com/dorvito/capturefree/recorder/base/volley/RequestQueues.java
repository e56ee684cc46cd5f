package com.dorvito.capturefree.recorder.base.volley;

import com.a.a.a.p;
import com.a.a.n;
import com.a.a.o;
import com.dorvito.screen.recorder.DuRecorderApplication;

public class RequestQueues {

    /**
     * Double-checked locking: volatile ensures other threads see the queue only after it is fully
     * built.
     */
    private static volatile o queue;

    private RequestQueues() {
    }

    public static o getQueue() {
        if (queue == null) {
            synchronized (RequestQueues.class) {
                if (queue == null) {
                    queue = p.a(DuRecorderApplication.getAppContext());
                }
            }
        }
        return queue;
    }

    public static void add(n<?> request) {
        getQueue().a(request);
    }

    public static void cancelAll(String tag) {
        getQueue().a(tag);
    }
}
