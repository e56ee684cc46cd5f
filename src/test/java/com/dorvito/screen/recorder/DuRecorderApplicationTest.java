/*
 * Checks what starting the main process leaves once the main looper has run its queued work. That
 * is a repeating alarm to DuReceiver, two enqueued unique report workers, a runtime connectivity
 * receiver, a route chain, and the first-session flag cleared. Every check reads state through
 * Robolectric shadows or WorkManager, and no screen is started.
 */
package com.dorvito.screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorvito.capturefree.recorder.base.router.RouteManager;
import com.dorvito.screen.recorder.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DuRecorderApplicationTest {

    @Test
    public void mainProcessStartArmsAlarmWorkReceiverAndRoutes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Start-up work posted to the main thread only runs when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // the half-day alarm to DuReceiver, every 12 hours
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 43200000 ms is 12 × 60 × 60 × 1000, the half-day period.
        assertEquals(43200000L, alarm.getIntervalMs());
        // The alarm's PendingIntent carries an explicit intent, so both its action and its target
        // class are checked.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("action_half_day_task_trigger", fired.getAction());
        assertEquals(DuReceiver.class.getName(), fired.getComponent().getClassName());

        // both report workers, every 3 hours
        for (String name : new String[]{"pastaReportRequest", "fReportWorkRequest"}) {
            // get() blocks on the future. The first WorkInfo under each unique name must be
            // enqueued, not running or finished.
            WorkInfo work = WorkManager.getInstance().getWorkInfosForUniqueWork(name).get().get(0);
            assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        }

        // the runtime receiver for connectivity changes
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w ->
                w.getBroadcastReceiver() instanceof DuReceiver
                        && w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));

        // the route chain: declared screens, web, market and deep links
        RouteManager routes = RouteManager.getInstance();
        assertTrue(routes.canRoute("app://activity/HomeActivity"));
        assertTrue(routes.canRoute("https://example.com/"));
        assertTrue(routes.canRoute("market://details?id=com.example.app"));
        assertTrue(routes.canRoute("deepLink://open?do_pkg=com.example.app"));
        assertFalse(routes.canRoute("app://activity/NoSuchActivity"));

        // the first session was handled to its end
        assertFalse(AppPreferences.getInstance(app).isFirstSession());
    }
}
