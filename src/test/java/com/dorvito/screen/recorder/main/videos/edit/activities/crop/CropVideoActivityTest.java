/*
 * Checks the crop tool. After the editor has made the project, the crop screen opens on a 10 s
 * recording. The test drags the crop box's right edge from near the border to the middle with
 * three touch events, saves, and reads the rect stored in the project as fractions of the frame.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.crop;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.ofType;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.crop.CropImageView;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.EditTestVideo;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropVideoActivityTest {

    @Test
    public void dragStoresCropRect() throws Exception {
        String path = EditTestVideo.create("crop.mp4", 10000);
        EditTestVideo.openEditor(path);
        CropVideoActivity.launch(RuntimeEnvironment.getApplication(), path);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CropVideoActivity crop = Robolectric.buildActivity(CropVideoActivity.class, intent).setup().get();
        View loading = crop.findViewById(R.id.edit_video_loading);
        VideoTestFiles.await(() -> loading.getVisibility() == View.GONE);
        // The crop box is found by its type in the window's view tree.
        CropImageView box = ofType(crop.getWindow().getDecorView(), CropImageView.class);
        // The box's laid-out size sets the touch points, so the drag scales with whatever size the
        // screen gives it.
        float w = box.getWidth();
        float h = box.getHeight();
        // The press lands 2 px inside the right border at mid-height, on the right edge. With
        // width w, the move to w/2 puts that edge at half the box.
        touch(box, MotionEvent.ACTION_DOWN, w - 2, h / 2);
        touch(box, MotionEvent.ACTION_MOVE, w / 2, h / 2);
        touch(box, MotionEvent.ACTION_UP, w / 2, h / 2);
        // Saving writes the crop into the shared project.
        crop.findViewById(R.id.durec_save).performClick();
        // The right edge dragged to the middle: the left half of the frame is kept.
        RectF kept = ProjectManager.getProject().cropInfo.rect;
        assertEquals(0f, kept.left, 0f);
        // A right edge at w/2 of width w is stored as 0.5. The 0.01 tolerance covers rounding of
        // the touch points.
        assertEquals(0.5f, kept.right, 0.01f);
        // The drag never touched the left or bottom, so they stay at the frame's 0 and 1.
        assertEquals(1f, kept.bottom, 0f);
    }
}
