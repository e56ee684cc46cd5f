/*
 * Checks where RecordingPaths places recordings as a removable card comes and goes. The test
 * builds a mounted primary directory and a mounted removable card, registers the card with the
 * shadow StorageManager, then asks the path helpers for directories under each. StorageVolumes
 * caches the paths it finds. resetCachedPaths must therefore follow every change to a mount state,
 * or the earlier answer would still be returned.
 */
package com.dorvito.capturefree.recorder.base.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.dorvito.screen.recorder.prefs.AppPreferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class RecordingPathsTest {

    @Test
    public void recordingsGoToTheCardWhileItIsThereElseToPrimaryStorage() {
        Application app = RuntimeEnvironment.getApplication();
        File primary = Environment.getExternalStorageDirectory();
        // The primary directory is created before its state is set, so later checks that a
        // directory exists can pass.
        primary.mkdirs();
        ShadowEnvironment.setExternalStorageState(primary, Environment.MEDIA_MOUNTED);
        // Both storage permissions are granted before any path lookup runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The card is just a folder under the cache directory. Only its StorageVolume registration
        // and the removable flags make it count as a card.
        File card = new File(app.getCacheDir(), "sdcard1");
        card.mkdirs();
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sdcard1", card, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
        StorageVolumes.resetCachedPaths();

        // the save location set to the card
        AppPreferences.getInstance(app).setSaveLocation(1);
        String onCard = RecordingPaths.VideoEditPaths.getRootDir();
        assertEquals(card.getAbsolutePath() + "/ScreenRecorder", onCard);
        // getRootDir creates the directory as well as naming it.
        assertTrue(new File(onCard).isDirectory());
        assertTrue(RecordingPaths.VideoEditPaths.listVideoEditRootDirs().contains(onCard));

        // the card is removed: primary storage, and the location is saved back to it
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
        StorageVolumes.resetCachedPaths();
        assertEquals(primary.getAbsolutePath() + "/ScreenRecorder/RecordMasterScreenshots",
                RecordingPaths.RecordMasterPaths.getRecordMasterScreenshotDir());
        // After the fallback, the storage mode reads 0 rather than the card's mode.
        assertEquals(0, RecordingPaths.getStorageMode());
        assertEquals(0, AppPreferences.getInstance(app).getAdRefreshLevel());
    }
}
