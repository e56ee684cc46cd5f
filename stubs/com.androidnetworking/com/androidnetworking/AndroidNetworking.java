/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which no
 * registry here serves. The app only initializes it; nothing sends a request through it.
 */
package com.androidnetworking;

import android.content.Context;

public class AndroidNetworking {
    private static Context context;

    private AndroidNetworking() {
    }

    public static void initialize(Context context) {
        // This stub only stores the context, whereas the library's initialize also builds its HTTP
        // client.
        AndroidNetworking.context = context.getApplicationContext();
    }
}
