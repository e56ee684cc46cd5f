/*
 * Drives PictureEditActivity through mosaic, brush and crop on a 400x300 white screenshot, then
 * checks the saved result and the preview. The editor is started through MediaLauncher, and
 * strokes are sent as synthetic drags to the mosaic view. The painted strokes are counted from the
 * shadow bitmap's text description, because the legacy graphics keep drawing operations as text.
 * After the crop box's right edge is dragged to the middle, the saved JPEG is about 200x300,
 * MediaPreviewActivity is started and the editor finishes.
 */
package com.dorvito.screen.recorder.main.picture;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.mountPictures;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.picture.picker.MediaPreviewActivity;
import com.dorvito.screen.recorder.main.picture.ui.MosaicView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PictureEditActivityTest {

    /** Mosaic, brush and crop a screenshot, then save it into the edited-pictures folder and preview it. */
    @Test
    public void mosaicBrushCropAndSave() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mountPictures();
        File src = new File(RecordingPaths.RecordMasterPaths.getRecordMasterScreenshotDir(), "shot.png");
        // The picture is 400x300 so that a half-width crop gives a width of 200 that can be
        // checked.
        Bitmap white = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(src)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaLauncher.openPictureEditActivity(app, src.getAbsolutePath(), 1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(PictureEditActivity.class, intent).setup().get();
        // The looper runs so the editor loads the picture before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View mosaic = editor.findViewById(R.id.durec_picture_mosaic_view);
        // The mosaic tool is checked to be selected on open, so the first drag paints a mosaic.
        assertTrue(editor.findViewById(R.id.durec_picture_edit_mosaics_view).isSelected());

        // mosaic strokes, then a brush stroke over the picture's middle
        Rect shown = new Rect();
        mosaic.getDrawingRect(shown);
        // The first stroke is a horizontal 100-pixel line through the center of the view's drawing
        // rect.
        drag(mosaic, shown.centerX() - 50, shown.centerY(), shown.centerX() + 50, shown.centerY());
        editor.findViewById(R.id.durec_picture_edit_brush_view).performClick();
        // After the switch to the brush, this vertical 100-pixel line crosses the first stroke at
        // the center.
        drag(mosaic, shown.centerX(), shown.centerY() - 50, shown.centerX(), shown.centerY() + 50);

        // both strokes are painted into the picture that is saved (legacy graphics keep the drawing as text)
        String painted = shadowOf(((MosaicView) mosaic).getMosaicBitmap()).getDescription();
        // Splitting on "Path " gives one more piece than there are occurrences; for example "…Path
        // …Path …" splits into 3 pieces, so 3 - 1 = 2 strokes.
        assertEquals(2, painted.split("Path ").length - 1);

        // crop: drag the box's right edge to the middle
        editor.findViewById(R.id.durec_picture_edit_crop_view).performClick();
        View crop = editor.findViewById(R.id.durec_picture_crop_view);
        // The looper runs after the switch to crop so the crop view has a crop rect before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Rect box = ((com.dorvito.screen.recorder.main.picture.crop.CropImageView) crop).getCropRect();
        // Dragging the right edge from box.right to box.centerX halves the box's width while its
        // height stays the same.
        drag(crop, box.right, box.centerY(), box.centerX(), box.centerY());

        editor.findViewById(R.id.durec_save).performClick();
        File dir = new File(RecordingPaths.RecordMasterPaths.getRecordMasterEditDir());
        // The wait is for exactly one edited file, so the file listed next is the one this save
        // wrote.
        waitFor(() -> dir.list((d, name) -> name.endsWith("_rmedited.jpg")).length == 1);
        File saved = dir.listFiles((d, name) -> name.endsWith("_rmedited.jpg"))[0];
        Bitmap result = BitmapFactory.decodeFile(saved.getAbsolutePath());
        // The tolerance of 4 pixels allows for rounding between view coordinates and picture
        // pixels: 400 / 2 = 200 wide, with the full 300 height kept.
        assertEquals(200, result.getWidth(), 4);
        assertEquals(300, result.getHeight(), 4);
        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    /**
     * A drag is sent as one DOWN at (x1, y1), ten MOVEs in equal steps and one UP at (x2, y2),
     * with event times t to t + 11. From x1 = 150 to x2 = 250 the moves land at 160, 170 and so on
     * up to 250.
     */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x2, y2, 0));
    }
}
