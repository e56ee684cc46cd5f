/*
 * Exercises the app's broadcast receiver and its notification intents in one test run in order.
 * The steps fire the scheduled alarm, click and swipe scene-guide notifications, mount a removable
 * card and report an app install. Each step uses waitFor on the side effect it expects, and later
 * steps run on the app state the earlier ones left. System broadcasts go straight to a new
 * DuReceiver through systemBroadcast, while the helpers build a mounted card and count media store
 * rows.
 */
package com.dorvito.screen.recorder;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvito.capturefree.recorder.base.storage.StorageVolumes;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.install.InstallReporter;
import com.dorvito.screen.recorder.main.picture.FakeMediaStore;
import com.dorvito.screen.recorder.ui.notification.NotificationFactory;
import com.dorvito.screen.recorder.ui.notification.NotificationHelper;
import com.dorvito.screen.recorder.ui.notification.TaggedNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class DuReceiverTest {

    @Test
    public void alarmNotificationMediaAndPackageBroadcastsDoTheirWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // the half-day alarm sends the half-day report
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The next scheduled alarm is taken to be the half-day alarm the application set at
        // start-up.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(alarm);
        // A time above zero shows that the report ran and recorded when it did.
        waitFor(() -> AppPreferences.getInstance(app).getHdrLastTime() > 0);

        // a click on a scene guide notification runs its target and clears the guide
        TaggedNotification guide = NotificationFactory.createSceneGuideNotification(app, "Record your game", "game");
        assertTrue(NotificationHelper.show(app, guide));
        // The app is quit before the click, and after the click the notification module is still
        // not ready.
        DuRecorderModules.quitApp(app);
        guide.notification.contentIntent.send();
        waitFor(() -> shadowOf(notifications).getNotification(guide.tag, guide.id) == null);
        assertFalse(DuRecorderModules.isNotificationReady());

        // swiping a notification away clears it
        TaggedNotification other = NotificationFactory.createSceneGuideNotification(app, "Record a call", "call");
        NotificationHelper.show(app, other);
        assertTrue(shadowOf(notifications).getNotification(other.tag, other.id) != null);
        // of two shown, the one swiped away is cleared
        TaggedNotification live = NotificationFactory.createSceneGuideNotification(app, "Record a stream", "live");
        NotificationHelper.show(app, live);
        live.notification.deleteIntent.send();
        waitFor(() -> shadowOf(notifications).getNotification(live.tag, live.id) == null);
        // The other notification is untouched by the live one's delete intent.
        assertTrue(shadowOf(notifications).getNotification(other.tag, other.id) != null);
        other.notification.deleteIntent.send();
        waitFor(() -> shadowOf(notifications).getNotification(other.tag, other.id) == null);

        // a card is mounted: screens are told, and its recordings enter the media store
        FakeMediaStore.register();
        // loaded on this thread: Robolectric's static set-up of the class stalls on the scan thread
        new MediaMetadataRetriever().release();
        // The card is mounted before the video is placed on it and before the broadcast is sent.
        File card = mountCard(app);
        File video = new File(card, "ScreenRecorder/game.mp4");
        video.getParentFile().mkdirs();
        new FileOutputStream(video).close();
        List<String> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction());
            }
        }, new IntentFilter("com.dorvito.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));
        systemBroadcast(app, Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card));
        // The step needs both the local broadcast and exactly one media store row for the new
        // file.
        waitFor(() -> !told.isEmpty() && storedVideos(app, video) == 1);

        // an app installed after a click on its ad is reported once
        InstallReporter.recordInstall(app, "splash_ad", "com.example.game");
        // The package is first recorded as installed from the splash ad, so the package-added
        // broadcast has an entry to report.
        systemBroadcast(app, Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        // Reporting removes the package's key from the install-report preferences.
        waitFor(() -> !app.getSharedPreferences("sp_install_report", 0).contains("com.example.game"));
    }

    /**
     * As the system delivers it to the manifest's receiver, a new instance each time (Robolectric's
     * manifest filters carry no data, so it would not match them).
     */
    private static void systemBroadcast(Application app, String action, Uri data) {
        new DuReceiver().onReceive(app, new Intent(action, data));
    }

    /**
     * Counts media store rows whose DATA column equals the file's absolute path; a duplicate
     * insert gives 2.
     */
    private static int storedVideos(Application app, File video) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{video.getAbsolutePath()}, null)) {
            return c.getCount();
        }
    }

    /**
     * Grants storage permissions, makes a directory under the cache, and declares it mounted and
     * removable both to Environment and as a StorageManager volume.
     */
    private static File mountCard(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File card = new File(app.getCacheDir(), "sdcard1");
        card.mkdirs();
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sdcard1", card, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
        // Clears the cached paths in StorageVolumes so the next lookup reads the volumes again,
        // this card included.
        StorageVolumes.resetCachedPaths();
        return card;
    }
}
