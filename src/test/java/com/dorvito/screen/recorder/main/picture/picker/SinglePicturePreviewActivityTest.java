/*
 * Checks SinglePicturePreviewActivity as the viewer other apps reach with ACTION_VIEW. A PNG in
 * the mounted Pictures folder must resolve to this activity and load in the subsampling view at a
 * source width of 40. The title must show the file name without its extension. Deleting through
 * the confirmation dialog must remove the file and finish the activity. A small GIF file, viewed
 * as image/gif, must then appear in the GIF view with the share button shown.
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
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dorvito.capturefree.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SinglePicturePreviewActivityTest {

    /** Another app views a picture: the subsampling viewer shows it, and it can be deleted; a GIF gets the GIF view. */
    @Test
    public void viewsPictureAndGif() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(mountPictures().getParentFile(), "Pictures");
        File picture = png(dir, "holiday.png");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(picture), "image/png");
        // Resolution goes through the manifest's intent filters, so this assert fails if the
        // activity stops handling image/png views.
        assertEquals(SinglePicturePreviewActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity preview = Robolectric.buildActivity(SinglePicturePreviewActivity.class, view).setup().get();
        SubsamplingScaleImageView image = preview.findViewById(R.id.durec_preview_image_jpg);
        // Decoding is asynchronous, so both the view becoming visible and the image being loaded
        // are polled.
        waitFor(() -> image.getVisibility() == View.VISIBLE);
        waitFor(image::hasImage);
        // getSWidth is the source image's width, independent of the view's size on screen.
        assertEquals(40, image.getSWidth());
        assertEquals("holiday", ((TextView) preview.findViewById(com.calrevel.R.id.abc_screen_content_include)).getText().toString());

        preview.findViewById(R.id.durec_picture_delete).performClick();
        // The delete click posts the confirmation dialog; idling lets getLatestDialog return it.
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.durec_picture_delete));
        // Once the only picture is deleted the activity finishes, and the file must be gone from
        // disk.
        waitFor(preview::isFinishing);
        assertFalse(picture.exists());

        File loop = new File(dir, "loop.gif");
        try (FileOutputStream out = new FileOutputStream(loop)) {
            out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1,
                    0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B});
        }
        // Declared as image/gif, so the activity is expected to pick its GIF view instead of the
        // subsampling one.
        Intent gif = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(loop), "image/gif");
        Activity gifPreview = Robolectric.buildActivity(SinglePicturePreviewActivity.class, gif).setup().get();
        waitFor(() -> gifPreview.findViewById(R.id.durec_preview_image_gif).getVisibility() == View.VISIBLE);
        // isShown needs the button and all its ancestors to be visible, not only the button's own
        // flag.
        assertTrue(gifPreview.findViewById(R.id.durec_picture_share).isShown());
    }
}
