/*
 * Builds, before any app screen runs, the video database an older install would leave: one table,
 * schema version 5 and one row. It then opens Home on the local videos tab. Listing is expected to
 * move the row into the current store, where VideoPersistence finds it by path with its ad fields
 * converted. The test polls for the row because it does not appear straight away.
 */
package com.dorvito.capturefree.recorder.module.video.recovery;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.capturefree.recorder.module.media.model.MediaEntity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LegacyVideoRecoveryTest {

    /** After an update, the first video list takes the older version's video table into the new one. */
    @Test
    public void firstListAfterAnUpdateMigratesTheOldVideoTable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String path = VideoTestFiles.writeMp4(VideoTestFiles.mountRecordings(), "promo.mp4").getPath();
        // the database the older version left: schema 5
        File db = app.getDatabasePath("video.db");
        db.getParentFile().mkdirs();
        // The database is closed at the end of this block, before the app opens the same file.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            old.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, path TEXT, createTime INTEGER, duration INTEGER,"
                    + " watermark INTEGER, adSetId INTEGER, adId TEXT, adName TEXT, adDesc TEXT,"
                    + " businessAttribute INTEGER, submittedPromoteUrl INTEGER)");
            // The row points at the real mp4 written above, bound as the only parameter. adId is
            // stored as the text '11', and watermark and businessAttribute are stored as 1.
            old.execSQL("INSERT INTO video (path, createTime, duration, watermark, adSetId, adId, adName, adDesc,"
                    + " businessAttribute, submittedPromoteUrl) VALUES (?, 1500000000, 2000, 1, 3, '11', 'Game ad', '', 1, 0)",
                    new Object[]{path});
            old.setVersion(5);
        }
        // The install-log flag is set before Home starts. The last assertion then reads the
        // report-log flag.
        AppPreferences.getInstance(app).setInstallLogCollected(true);

        Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("key_tab", "localVideos")).setup();
        waitFor(() -> VideoPersistence.findByPath(path) != null);
        MediaEntity migrated = VideoPersistence.findByPath(path);
        assertEquals(1, migrated.getBusinessAttribute());
        assertEquals(3, migrated.getAdSetId());
        // The text '11' has become a one-element long array, and watermark 1 reads as true.
        assertArrayEquals(new long[]{11}, migrated.getAdId());
        assertTrue(migrated.isWatermark());
        assertTrue(AppPreferences.getInstance(app).isReportLogCollected());
    }
}
