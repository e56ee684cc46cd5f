/*
 * Eagerly built singleton. logEvent queues a Runnable with an empty body on ThreadUtils, so key
 * and args are never read, and prepare has no body.
 */
package com.dorvito.screen.recorder.report;

import android.os.Bundle;

import com.dorvito.screen.recorder.utils.ThreadUtils;

public class EventLogger {

    private static EventLogger instance = new EventLogger();

    public static EventLogger getInstance() {
        prepare();
        return instance;
    }

    private static void prepare() {
    }

    public void logEvent(final String key, final Bundle args) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }


}
