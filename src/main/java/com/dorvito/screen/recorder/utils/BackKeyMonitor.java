/*
 * Keeps one dynamically registered receiver per tag in a static map: start replaces any earlier
 * receiver for that tag, and stop unregisters it and removes it from the map. The receiver calls
 * the listener only when the broadcast's "reason" extra is "homekey" or "recentapps". Both methods
 * are synchronized on the class, so the map and the registrations stay in step across threads.
 * Receivers are registered on the application context, so a watcher stays active after its screen
 * is gone until stop is called.
 */
package com.dorvito.screen.recorder.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a screen when the home (or recent apps) key closes the system dialogs, through the
 * ACTION_CLOSE_SYSTEM_DIALOGS broadcast. Each watcher is kept under its tag until stop.
 */
public class BackKeyMonitor {

    public interface HomeKeyListener {
        /** True when the click was handled. */
        boolean onHomeKeyClicked();
    }

    /**
     * Maps each tag to its live receiver; an entry exists exactly while that receiver is
     * registered.
     */
    private static final Map<String, BroadcastReceiver> RECEIVERS = new HashMap<>();

    public static synchronized void start(Context context, String tag, final HomeKeyListener listener) {
        // Unregisters any earlier receiver under the same tag first, so calling start twice leaves
        // one registration, not two.
        stop(context, tag);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                    listener.onHomeKeyClicked();
                }
            }
        };
        // Registration and unregistration both go through the application context, a pairing that
        // unregisterReceiver needs in order to find the receiver.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        RECEIVERS.put(tag, receiver);
    }

    public static synchronized void stop(Context context, String tag) {
        BroadcastReceiver receiver = RECEIVERS.remove(tag);
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
        }
    }
}
