/*
 * Stand-in for Firebase core (com.google.firebase:firebase-common), which no registry here serves.
 * Only the members the app calls: it keeps the one default app.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            // Never null; the SDK can return null.
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
