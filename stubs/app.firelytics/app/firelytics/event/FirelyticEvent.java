/* Stand-in for the install-analytics SDK app.firelytics (not served by any registry). */
package app.firelytics.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.firelytics.Firelytic;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the install-analytics SDK's one-time reports (not served by any registry): 0 the
 * install referrer, 1 the server registration, 2 the user info. Recording writes the report to
 * the log, after the delay, and marks it done.
 */
public class FirelyticEvent {
    private final Context context;
    private int action;
    private long delayMillis;

    private FirelyticEvent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FirelyticEvent with(Context context) {
        return new FirelyticEvent(context);
    }

    public FirelyticEvent action(int action) {
        this.action = action;
        return this;
    }

    public FirelyticEvent delay(long time, TimeUnit unit) {
        this.delayMillis = unit.toMillis(time);
        return this;
    }

    public void record() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.d("Firelytic", "report action " + action + " of " + context.getPackageName());
            Firelytic.instance().markRecorded(action);
        }, delayMillis);
    }
}
