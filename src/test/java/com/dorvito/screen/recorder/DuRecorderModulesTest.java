/*
 * Checks that launching the app notification starts DuJobService and then DaemonService in the
 * foreground and schedules a periodic wake-up job, and that quitting stops both. Each service is
 * built from the intent that next takes off the started-service queue, which also asserts the
 * order of starts. The daemon stops itself only on the next start command it gets after the quit.
 */
package com.dorvito.screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DuRecorderModulesTest {

    @Test
    public void modulesKeepTheAppAliveInTheForegroundWithAPeriodicJobUntilQuit() {
        Application app = RuntimeEnvironment.getApplication();
        DuRecorderModules.launchAppNotification(app);

        ServiceController<DuJobService> job = Robolectric.buildService(DuJobService.class,
                next(app, DuJobService.class)).create().startCommand(0, 1);
        ServiceController<DaemonService> daemon = Robolectric.buildService(DaemonService.class,
                next(app, DaemonService.class)).create().startCommand(0, 1);
        JobInfo wakeUp = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertTrue(wakeUp.isPeriodic());
        // 60 × 60 × 1000 = 3600000 ms, one hour, for job id 1.
        assertEquals(60 * 60 * 1000L, wakeUp.getIntervalMillis());
        assertNotNull(shadowOf(job.get()).getLastForegroundNotification());
        assertNotNull(shadowOf(daemon.get()).getLastForegroundNotification());

        // quitting stops both
        DuRecorderModules.quitApp(app);
        // The job service is stopped from outside. The daemon instead gets one more command, with
        // start id 2, after which it must have stopped itself.
        assertEquals(DuJobService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        daemon.withIntent(next(app, DaemonService.class)).startCommand(0, 2);
        assertTrue(shadowOf(daemon.get()).isStoppedBySelf());
    }

    /**
     * Pops the next started-service intent and fails if it is not for the given class, so calls
     * must follow the order the services were started in.
     */
    private static Intent next(Application app, Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
