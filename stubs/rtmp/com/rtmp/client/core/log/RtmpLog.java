/* Stand-in for the RTMP client SDK (not served by any registry): only what the app calls. */
package com.rtmp.client.core.log;

import android.util.Log;

/**
 * The SDK's log switch: while enabled, the client (com.c.a.a.b.b_2) writes each RTMP command it
 * sends and receives to logcat.
 */
public class RtmpLog {
    private static final String TAG = "RtmpLog";
    private static volatile boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void d(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }
}
