/*
 * Checks MediaStoreHelper against a FakeMediaStore provider. Saving a PNG adds an image row typed
 * image/png, and saving one video path twice leaves a single row with the second duration.
 * getPathFromUri maps both a file uri and a media-store content uri back to the file's absolute
 * path. The files hold only three bytes, since the checks look at rows, not content.
 */
package com.dorvito.capturefree.recorder.base.appops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dorvito.screen.recorder.main.picture.FakeMediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreHelperTest {

    @Test
    public void newMediaIsInsertedKnownMediaUpdatedAndUrisResolveToPaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeMediaStore.register();
        File dir = new File(Environment.getExternalStorageDirectory(), "ScreenRecorder");
        // The directory must exist, or the FileOutputStream in touch fails.
        dir.mkdirs();
        File shot = touch(new File(dir, "shot.png"));
        File video = touch(new File(dir, "rec.mp4"));

        MediaStoreHelper.saveImage(app, shot.getAbsolutePath());
        try (Cursor c = rows(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot)) {
            assertTrue(c.moveToFirst());
            assertEquals("image/png", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
        }

        // saved twice: the second save updates the row the first one made
        MediaStoreHelper.saveVideo(app, video.getAbsolutePath(), -1L);
        MediaStoreHelper.saveVideo(app, video.getAbsolutePath(), 5000L);
        long id;
        try (Cursor c = rows(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video)) {
            // Exactly one row shows the second save updated the row instead of inserting another.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(5000L, c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
            // The row's _ID builds the content uri passed to getPathFromUri below.
            id = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
        }

        // picked files: a file uri, a media store uri
        assertEquals(video.getAbsolutePath(), MediaStoreHelper.getPathFromUri(app, Uri.fromFile(video)));
        assertEquals(video.getAbsolutePath(), MediaStoreHelper.getPathFromUri(app,
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)));
    }

    private static Cursor rows(Application app, Uri collection, File file) {
        // Matches rows to a file through the DATA column holding its absolute path.
        return app.getContentResolver().query(collection, null, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null);
    }

    private static File touch(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }
}
