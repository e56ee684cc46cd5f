/*
 * Holds one Volley RequestQueue for the whole process, created on first use from the application
 * context. Requests are added and cancelled by tag.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig;

import android.text.TextUtils;

import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dorvito.screen.recorder.DuRecorderApplication;

public class LiveRequestQueue {
    private static volatile RequestQueue queue;

    private LiveRequestQueue() {

    }
    public static RequestQueue getQueue() {
        if (queue == null) {
            synchronized (LiveRequestQueue.class) {
                // This second check inside the lock stops two threads that both saw null from each
                // creating a queue. The volatile field makes the finished queue visible to other
                // threads.
                if (queue == null) {
                    queue = Volley.newRequestQueue(DuRecorderApplication.getAppContext());
                }
            }
        }
        return queue;
    }

    public static void addRequest(Request request, String tag) {
        if (request == null) {
            return;
        }
        // A null or empty tag falls back to a shared default, so untagged requests can still be
        // cancelled together.
        String usedTag = TextUtils.isEmpty(tag) ? "twirequmanager" : tag;
        request.setTag(usedTag);
        LiveRequestQueue.getQueue().add(request);
    }

    public static void cancelAll(String tag) {
        String usedTag = TextUtils.isEmpty(tag) ? "twirequmanager" : tag;
        LiveRequestQueue.getQueue().cancelAll(usedTag);

    }
}
