/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.library.notify;

import android.content.Context;

/**
 * Stand-in for the notify SDK (not served by any registry): its start-up options. The SDK carries
 * the data pipes (c_2) from serverUrl.
 */
public class NotifySdk {

    public static class Options {
        public String serverUrl;
        public Context context;
        public boolean debug;
        public String packageName;
        public String environment;
    }

    private static Options options;

    public static synchronized void init(Options config) {
        options = config;
        c_2.onInit();
    }

    static synchronized Options options() {
        return options;
    }
}
