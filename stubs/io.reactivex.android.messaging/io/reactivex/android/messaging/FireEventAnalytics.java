/* Stand-in for the push messaging SDK io.reactivex.android.messaging (not served by any registry). */
package io.reactivex.android.messaging;

/**
 * Stand-in for the messaging SDK's analytics hook (not served by any registry).
 */
public interface FireEventAnalytics {
    void logOnReceiveMessage(MessagePayload messagePayload);

    void logOnExecuteMessage(MessagePayload messagePayload);

    void logNonFatal(Throwable e);

    void log(String event);

    void log(int priority, String tag, String message);
}
