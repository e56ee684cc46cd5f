/* Stand-in for the app-message SDK's tasks (not served by any registry). */
package appstacks.message.task;

import android.content.Context;

/**
 * Stand-in for the app-message SDK's start-up (not served by any registry).
 */
public class TaskMessage {

    public static void init(Context context) {
    }
}
