/* Stand-in for the install-analytics SDK app.firelytics (not served by any registry). */
package app.firelytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for the install-analytics SDK (not served by any registry): it remembers which of its
 * one-time reports (install referrer, server registration, user info) were recorded.
 */
public class Firelytic {
    private static Firelytic instance;

    public static class Options {
        final Context context;
        final String appCode;

        public Options(Context context, String appCode) {
            this.context = context.getApplicationContext();
            this.appCode = appCode;
        }

        public Options firebaseApp(FirebaseApp app) {
            return this;
        }
    }

    private final SharedPreferences prefs;

    private Firelytic(Options options) {
        prefs = options.context.getSharedPreferences("firelytic_" + options.appCode, Context.MODE_PRIVATE);
    }

    public static synchronized void initialize(Options options) {
        instance = new Firelytic(options);
    }

    public static synchronized Firelytic instance() {
        return instance;
    }

    public boolean isInstallReferrerRecorded() {
        return prefs.getBoolean("action_0", false);
    }

    public boolean isRegisteredOnServer() {
        return prefs.getBoolean("action_1", false);
    }

    public boolean isUserInfoRecorded() {
        return prefs.getBoolean("action_2", false);
    }

    /** The report of this action was made. */
    public void markRecorded(int action) {
        prefs.edit().putBoolean("action_" + action, true).apply();
    }
}
