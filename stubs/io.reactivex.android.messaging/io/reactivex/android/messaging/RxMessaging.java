/* Stand-in for the push messaging SDK io.reactivex.android.messaging (not served by any registry). */
package io.reactivex.android.messaging;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push messaging SDK (not served by any registry): the app registers which task
 * runs each message type. No push service delivers messages in this build; a message handed to
 * onMessage runs its task.
 */
public class RxMessaging {
    public static final String ACTIVITY_MSG = "ACTIVITY_MSG";

    private static final RxMessaging INSTANCE = new RxMessaging();

    private final Map<String, Class<? extends MessageTask>> tasks = new HashMap<>();
    private FireEventAnalytics analytics;

    public static RxMessaging instance() {
        return INSTANCE;
    }

    public synchronized RxMessaging addTask(String type, Class<? extends MessageTask> taskClass) {
        tasks.put(type, taskClass);
        return this;
    }

    public synchronized RxMessaging setEventAnalytics(FireEventAnalytics eventAnalytics) {
        analytics = eventAnalytics;
        return this;
    }

    /** A message arrived: its type's task runs it. */
    public boolean onMessage(Context context, MessagePayload payload) {
        Class<? extends MessageTask> taskClass;
        FireEventAnalytics currentAnalytics;
        synchronized (this) {
            taskClass = tasks.get(payload.getType());
            currentAnalytics = analytics;
        }
        if (currentAnalytics != null) {
            currentAnalytics.logOnReceiveMessage(payload);
        }
        if (taskClass == null) {
            return false;
        }
        try {
            boolean handled = taskClass.newInstance().execute(context, payload);
            if (handled && currentAnalytics != null) {
                currentAnalytics.logOnExecuteMessage(payload);
            }
            return handled;
        } catch (ReflectiveOperationException e) {
            if (currentAnalytics != null) {
                currentAnalytics.logNonFatal(e);
            }
            return false;
        }
    }
}
