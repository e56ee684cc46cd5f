/* Stand-in for the push messaging SDK io.reactivex.android.messaging (not served by any registry). */
package io.reactivex.android.messaging;

import android.content.Context;

/**
 * Stand-in for the messaging SDK's task (not served by any registry): what the app does with a
 * message of the type it is registered for.
 */
public abstract class MessageTask {

    /** True when the message was handled. */
    public abstract boolean execute(Context context, MessagePayload payload);
}
