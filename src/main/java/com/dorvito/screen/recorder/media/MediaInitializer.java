/*
 * Keeps the application context from the config and sets the debug flag and sinks of the two
 * loggers; getAppContext returns null until init runs.
 */
package com.dorvito.screen.recorder.media;

import android.content.Context;

import com.dorvito.screen.recorder.media.log.LogSink;
import com.dorvito.screen.recorder.media.log.Logger;

public class MediaInitializer {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void init(InitConfig config, LogSink... logSinks) {
        appContext = config.context;
        com.dorvito.screen.recorder.utils.Logger.setDebug(config.debug);
        Logger.init(appContext, logSinks);
    }


    public static class InitConfig {
        public Context context;
        public boolean debug;
    }
}
