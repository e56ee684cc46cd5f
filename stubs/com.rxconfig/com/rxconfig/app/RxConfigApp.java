/* Stand-in for the remote-config SDK com.rxconfig (not served by any registry). */
package com.rxconfig.app;

import android.content.Context;

/**
 * Stand-in for the remote-config SDK (not served by any registry). Its nodes read the values kept
 * in preferences "rxconfig_&lt;node&gt;"; the SDK's config server is not part of this build, so
 * fetch only records the attempt and the nodes keep their defaults.
 */
public class RxConfigApp {
    private static final long FETCH_INTERVAL = 12 * 60 * 60 * 1000L;
    private static RxConfigApp instance;

    public static class Options {
        private final Context context;
        private String appCode;

        public Options(Context context) {
            this.context = context.getApplicationContext();
        }

        public Options appCode(String code) {
            this.appCode = code;
            return this;
        }
    }

    private final Options options;

    private RxConfigApp(Options options) {
        this.options = options;
    }

    public static synchronized void initialize(Options options) {
        instance = new RxConfigApp(options);
    }

    public static synchronized RxConfigApp get() {
        return instance;
    }

    public RxConfigNode getNode1() {
        return getNode(options.context, "node1");
    }

    public static RxConfigNode getNode(Context context, String name) {
        return new RxConfigNode(context.getApplicationContext().getSharedPreferences("rxconfig_" + name, Context.MODE_PRIVATE));
    }

    /** No fetch in the last 12 hours. */
    public static boolean mustFetch() {
        RxConfigApp app = get();
        return app != null && System.currentTimeMillis() - state(app).getLong("fetch_time", 0) > FETCH_INTERVAL;
    }

    public static void fetch() {
        RxConfigApp app = get();
        if (app != null) {
            state(app).edit().putLong("fetch_time", System.currentTimeMillis()).apply();
        }
    }

    private static android.content.SharedPreferences state(RxConfigApp app) {
        return app.options.context.getSharedPreferences("rxconfig_state_" + app.options.appCode, Context.MODE_PRIVATE);
    }
}
