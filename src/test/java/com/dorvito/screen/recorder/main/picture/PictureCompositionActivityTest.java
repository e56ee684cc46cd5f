/*
 * Checks that two picked pictures are stitched, saved and previewed. Two 40x30 pictures are
 * written, PictureCompositionActivity.start queues the intent, and the test builds the activity
 * from it. It then waits for Save to become enabled, clicks it and waits until the preview is
 * started. Finally it checks the dimensions of the saved JPEG and that MediaPreviewActivity was
 * the activity started.
 */
package com.dorvito.screen.recorder.main.picture;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.mountPictures;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.png;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.picture.picker.MediaPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PictureCompositionActivityTest {

    /** Two picked pictures are stitched top to bottom, saved into the edited-pictures folder and previewed. */
    @Test
    public void stitchesAndSaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The pictures go into a "Pictures" folder next to the recordings folder that
        // mountPictures returns.
        File dir = new File(mountPictures().getParentFile(), "Pictures");
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(
                png(dir, "a.png").getAbsolutePath(), png(dir, "b.png").getAbsolutePath()));
        PictureCompositionActivity.start(app, paths, null);
        // start() only records the intent under Robolectric, so the activity is built from that
        // intent by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity stitch = Robolectric.buildActivity(PictureCompositionActivity.class, intent).setup().get();
        // Save is enabled only once the activity has loaded the pictures, so the click must wait
        // for it.
        waitFor(() -> stitch.findViewById(R.id.durec_save).isEnabled());

        stitch.findViewById(R.id.durec_save).performClick();
        File edits = new File(RecordingPaths.RecordMasterPaths.getRecordMasterEditDir());
        // The preview starts after the file is written, so waiting for it ensures the file is in
        // the folder when it is listed.
        waitFor(() -> shadowOf(stitch).peekNextStartedActivity() != null);
        File saved = edits.listFiles((d, name) -> name.endsWith("_rmstitched.jpg"))[0];
        Bitmap result = BitmapFactory.decodeFile(saved.getAbsolutePath());
        // Two 40x30 pictures stacked top to bottom give 40 wide and 30 + 30 = 60 high.
        assertEquals(40, result.getWidth());
        assertEquals(60, result.getHeight());
        Intent preview = shadowOf(stitch).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
    }
}
