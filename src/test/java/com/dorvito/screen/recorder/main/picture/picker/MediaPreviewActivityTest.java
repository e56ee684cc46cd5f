/*
 * Drives the picture preview end to end under Robolectric. Two PNGs are written into the Pictures
 * folder of the mounted storage, and ImagePreview's builder launches the preview with the second
 * one selected. The intent it started is then replayed into MediaPreviewActivity. The test deletes
 * the shown page through its confirmation dialog and opens the remaining one in the editor,
 * checking the page count, the file on disk and the editor's intent.
 */
package com.dorvito.screen.recorder.main.picture.picker;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.click;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.mountPictures;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.png;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.PictureEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaPreviewActivityTest {

    /** Pages through the pictures handed over by ImagePreview, deletes one and opens another in the editor. */
    @Test
    public void pagesDeletesAndEdits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Pictures folder sits beside the directory mountPictures returns, so both files land
        // on the storage that helper mounted.
        File dir = new File(mountPictures().getParentFile(), "Pictures");
        File a = png(dir, "first.png");
        File b = png(dir, "second.png");
        // setCurrentItem(1) selects b, which is why the title reads "second" and why the delete
        // below removes b and leaves a.
        ImagePreview.builder().setPathList(new ArrayList<>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath())))
                .setCurrentItem(1).start(app);
        // start(app) only records the intent on the shadow application, so the activity is built
        // from that intent and sees exactly the extras the builder packed.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity preview = Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup().get();
        waitFor(() -> preview.findViewById(R.id.vp_photos) != null);
        ViewPager pages = preview.findViewById(R.id.vp_photos);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("second", ((TextView) preview.findViewById(R.id.title)).getText().toString());

        // delete the shown picture after confirming: the other one stays
        preview.findViewById(R.id.durec_picture_delete).performClick();
        // The delete click posts the confirmation dialog to the main looper; idling first lets
        // getLatestDialog return it.
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.durec_picture_delete));
        // The pager drops from 2 pages to 1 asynchronously, so the count is polled rather than
        // asserted right after the click.
        waitFor(() -> pages.getAdapter().getCount() == 1);
        assertFalse(b.exists());

        // edit the remaining picture
        preview.findViewById(R.id.durec_picture_edit).performClick();
        // This intent is started from the preview activity itself, so it is read from the
        // activity's shadow and not from the application's.
        Intent edit = shadowOf(preview).getNextStartedActivity();
        assertEquals(PictureEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(a.getAbsolutePath(), edit.getStringExtra("path"));
        assertTrue(preview.isFinishing());
    }
}
