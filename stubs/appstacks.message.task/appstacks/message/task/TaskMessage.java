package appstacks.message.task;

import android.content.Context;

/**
 * Stand-in for the app-message SDK's start-up (not served by any registry).
 */
public class TaskMessage {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
