package com.dorvito.screen.recorder.main.videos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.dorvito.capturefree.recorder.base.storage.StorageVolumes;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared set-up of the videos tests: mounted storage with the app's folders, small MP4 files. */
public final class VideoTestFiles {

    private VideoTestFiles() {
    }

    /** Mounts external storage, grants the storage permission and returns the recordings folder. */
    public static File mountRecordings() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StorageVolumes.resetCachedPaths();
        File recordings = new File(Environment.getExternalStorageDirectory(), "ScreenRecorder");
        recordings.mkdirs();
        return recordings;
    }

    /** A minimal MP4: an ftyp box and an empty mdat. */
    public static File writeMp4(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        byte[] boxes = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 0, 0, 0, 8, 'm', 'd', 'a', 't'};
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(boxes);
        }
        return f;
    }

    /** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
