package com.dorvito.screen.recorder.main.account.handler;

import com.dorvito.screen.recorder.main.live.common.analytics.account.CallbackSource;
import com.dorvito.screen.recorder.main.live.common.analytics.account.StringCallback;

/**
 * A CallbackSource that ignores every request, so the StringCallback given to setCallback is never
 * called.
 */
public class NoOpLoginHandler extends CallbackSource {
    private static volatile NoOpLoginHandler instance;

    private NoOpLoginHandler() {
    }

    /**
     * Lazy singleton with double-checked locking on a volatile field.
     */
    public static NoOpLoginHandler getInstance() {
        if (instance == null) {
            synchronized (NoOpLoginHandler.class) {
                if (instance == null) {
                    instance = new NoOpLoginHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public void setCallback(StringCallback callback) {
        //do nothing
    }
}
