/*
 * Stores the application context taken from the context passed to init, so an activity given to
 * init is not kept alive.
 */
package com.a.b.c;

import android.content.Context;

/**
 * Holds the application context for the message tasks of this package.
 */
public class TaskManager {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
