/*
 * Robolectric test of the app's ongoing notification. The test inflates the notification's
 * RemoteViews, clicks its buttons so that their PendingIntents go through DuReceiver, and checks
 * what each button starts. Setting AppConfig.liveActive together with the LiveStateHolder state
 * switches the notification from the record channel to the live channel and back, and the buttons'
 * meanings change with it. freshProcess resets the static singleton, quits the modules and clears
 * liveActive before each test, because this static state would otherwise carry over between tests.
 */
package com.dorvito.screen.recorder.main.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.permission.window.WindowPermissionFunctionGuideActivity;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.live.common.LiveStateHolder;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.misc.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app's ongoing notification: its buttons reach their handlers through DuReceiver; a live swaps it. */
@RunWith(RobolectricTestRunner.class)
public class GlobalNotificationManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private Notification shown() {
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is looked up by its fixed id after the main looper has run the posting
        // work. The result is null when nothing is posted, which the exit check relies on.
        return shadowOf(manager).getNotification(GlobalNotificationManager.NOTIFICATION_ID);
    }

    /** Taps the index-th button of the shown notification (its PendingIntent goes to DuReceiver). */
    private void tap(int index) {
        // The notification's contentView is inflated into a real view tree under a throwaway
        // FrameLayout, so its buttons can be clicked.
        ViewGroup buttons = shown().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.durec_noti_buttons);
        // Each child of the button row holds its clickable view under the notification_action id.
        // The index picks which button is tapped.
        buttons.getChildAt(index).findViewById(com.calrevel.R.id.notification_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times, sleeping 50 ms each time (about 5 seconds in all). Each pass runs the
     * main looper, because the start can come after the tap returns. Returns null if nothing
     * starts.
     */
    private Intent nextActivity() throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    /** Starts as a new process does: no notification manager yet, every module to be launched, no live. */
    @Before
    public void freshProcess() {
        // The singleton is dropped so that launchAppNotification builds a new manager.
        ReflectionHelpers.setStaticField(GlobalNotificationManager.class, "instance", null);
        DuRecorderModules.quitApp(app);
        AppConfig.liveActive = false;
    }

    @Test
    public void buttonsReachTheirHandlersAndALiveSwapsTheNotification() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The host hands an explicit broadcast to every DuReceiver; Android gives it to the manifest one only.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                app.unregisterReceiver(w.getBroadcastReceiver());
            }
        }
        // Posts the notification. Outside a live it uses the record channel.
        DuRecorderModules.launchAppNotification(app);
        assertEquals("com.dorvito.capturefree.recorder.RecordNotification", shown().getChannelId());

        // In the record notification, button 1 opens the home screen and button 2 opens the
        // toolbox.
        tap(1); // home
        assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
        tap(2); // toolbox: without the overlay permission its guide comes first
        assertEquals(WindowPermissionFunctionGuideActivity.class.getName(), nextActivity().getComponent().getClassName());

        // Both values are set so the notification switches to the live channel.
        AppConfig.liveActive = true;
        LiveStateHolder.setState(LiveStreamer.State.LIVING);
        assertEquals("com.dorvito.capturefree.recorder.LiveNotification", shown().getChannelId());
        // In the live notification, button 1 pauses the live. The custom toast's message view must
        // show the pause prompt.
        tap(1); // pause the live
        assertEquals(app.getString(R.string.durec_live_pause_prompt),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg)).getText().toString());

        // Clearing both values switches the notification back to the record channel, and the
        // button indices go back to their record meanings.
        AppConfig.liveActive = false;
        LiveStateHolder.setState(LiveStreamer.State.STOPPED);
        assertEquals("com.dorvito.capturefree.recorder.RecordNotification", shown().getChannelId());
        tap(0); // record: the floating window comes up before the recorder starts
        // The window is checked right after the tap, while it is still not ready.
        assertFalse(DuRecorderModules.isFloatWindowReady());

        tap(3); // exit
        // Exit cancels the notification, so shown() returns null.
        assertNull(shown());
    }
}
