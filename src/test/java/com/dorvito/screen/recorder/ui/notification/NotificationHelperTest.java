/*
 * Plays out two notification flows under Robolectric. First, a PNG in app storage is saved through
 * RecordingUtils, which must announce its path on a local broadcast. Its screenshot notification,
 * found by its tag, is then sent and must start MediaPreviewActivity. Next, usage access is
 * allowed, a foreground event for a package is added, and a scene-guide config naming that package
 * is loaded. The test waits for a notification tagged SCENE_GUIDE, sends it, and expects it gone
 * while GlobalNotificationManager's notification is posted. The @Before step resets shared static
 * state first, so each run begins as a new process would.
 */
package com.dorvito.screen.recorder.ui.notification;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.notification.GlobalNotificationManager;
import com.dorvito.screen.recorder.main.picture.picker.MediaPreviewActivity;
import com.dorvito.screen.recorder.main.scene.guide.SceneGuideParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Tagged notifications: a saved screenshot's opens its preview; a scene guide's, posted when a listed app starts, opens the recorder. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    /**
     * One Application and its NotificationManager serve the whole test. tagged reads the active
     * notifications from this manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * Returns the first active notification whose tag equals the given one, or null when none
     * matches. Because the comparison is tag.equals(...), a notification without a tag never
     * matches.
     */
    private StatusBarNotification tagged(String tag) {
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            if (tag.equals(n.getTag())) {
                return n;
            }
        }
        return null;
    }

    /** Starts as a new process does: no notification manager yet, every module to be launched. */
    @Before
    public void freshProcess() {
        // Clearing the static field makes GlobalNotificationManager build a new instance, so no
        // state from an earlier test carries over. The reflection call needs the field to be named
        // exactly "instance".
        ReflectionHelpers.setStaticField(GlobalNotificationManager.class, "instance", null);
        DuRecorderModules.quitApp(app);
    }

    @Test
    public void screenshotAndSceneGuideNotificationsLeadToTheirScreens() throws Exception {
        File shot = new File(app.getExternalFilesDir(null), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so Android's compressor ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // As the screenshot tool does: save and announce the picture, then notify.
        List<String> announced = new ArrayList<>();
        // The receiver keeps the "key_image_path" extra of each ADD_NEW_IMAGE broadcast, so the
        // test can check that saveImage announced this file.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getStringExtra("key_image_path"));
            }
        }, new IntentFilter("com.dorvito.screen.recorder.action.ADD_NEW_IMAGE"));
        RecordingUtils.saveImage(app, shot.getPath(), false);
        // LocalBroadcastManager delivers sendBroadcast through a handler on the main looper, so
        // the receiver runs only when the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shot.getPath(), announced.get(0));
        // show has to report that it posted. The screenshot notification carries the tag "203_",
        // which is looked up next.
        assertTrue(NotificationHelper.show(app, NotificationFactory.createScreenshotNotification(app, bitmap, shot.getPath())));
        // Sending the content intent and then idling acts like the user's tap.
        // getNextStartedActivity then names the screen that was started.
        tagged("203_").getNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaPreviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A game comes to the front while the scene-guide config names it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Usage-stats access is allowed on the line above first. This event then puts
        // com.example.game in the foreground, stamped with the current time.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage("com.example.game").setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // The config lists the same package as the event above under "game", with an empty class
        // list.
        SceneGuideParser.loadConfig("{\"config\":{\"pkgEnable\":true,\"clsEnable\":false},"
                + "\"data\":{\"game\":{\"pkg\":[\"com.example.game\"],\"cls\":[]}}}");
        // The scene-guide notification appears only after loadConfig returns, so the test waits
        // for it instead of checking at once.
        waitFor(() -> tagged("SCENE_GUIDE") != null);
        tagged("SCENE_GUIDE").getNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tagged("SCENE_GUIDE"));
        // After the tap the scene-guide notification is gone, and the one posted under
        // NOTIFICATION_ID by the GlobalNotificationManager reset in @Before is present.
        assertNotNull(shadowOf(manager).getNotification(GlobalNotificationManager.NOTIFICATION_ID));
    }
}
