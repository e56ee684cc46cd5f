/*
 * Checks under Robolectric that the live notification comes back when the app's modules are quit
 * and launched again while a published RTMP live runs. The test prepares a live, sets up the RTMP
 * create screen, marks the controller's stream as published, restarts the modules, runs the main
 * looper and then reads the channel of the notification posted under
 * GlobalNotificationManager.NOTIFICATION_ID.
 */
package com.dorvito.screen.recorder.main.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.ui.RTMPLiveCreateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveNotificationControllerTest {

    /** The app's modules quit and launched again during a live (the floating window's recovery) put up the live notification. */
    @Test
    public void showsWhileALiveRuns() throws Exception {
        // The application returned here is reused below to quit and relaunch the modules and to
        // reach the notification manager.
        Application app = LiveTests.prepareLiveStart(false);
        Robolectric.buildActivity(RTMPLiveCreateActivity.class).setup();
        LiveTests.asPublished(LiveController.getLiveStream());

        DuRecorderModules.quitApp(app);
        DuRecorderModules.launchApp(app, false);
        // Work posted to the main looper during the relaunch runs here, so it has run before the
        // notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.dorvito.capturefree.recorder.LiveNotification", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(GlobalNotificationManager.NOTIFICATION_ID).getChannelId());
    }
}
