/*
 * A static holder: initialize builds an AppAdConfig from the application context and replaces any
 * earlier instance. get returns null until initialize has run, so callers must initialize first.
 */
package com.renlero.welcome;

import android.content.Context;

/**
 * Holds the app's ad configuration, read from the remote config once the SDKs are initialized.
 */
public class MngntApp {
    private static MngntApp instance;

    private final ILoadConfigRepo config;

    private MngntApp(Context context) {
        config = new AppAdConfig(context.getApplicationContext());
    }

    public static synchronized void initialize(Context context) {
        instance = new MngntApp(context);
    }

    public static synchronized MngntApp get() {
        return instance;
    }

    public ILoadConfigRepo getConfig() {
        return config;
    }
}
