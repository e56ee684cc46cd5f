/*
 * Drives the picture-overlay editor end to end. A 10 s test video is created and opened in the
 * editor, and a 40x20 PNG is written next to it. The activity is then built from the Intent its
 * own start method fires. The test clicks the add button, answers the media-picker request with
 * that PNG and saves. It then reads the first clip of the project's image track back from
 * ProjectManager, so every assertion checks what the save step wrote into the shared project.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.picture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.EditTestVideo;
import com.dorvito.screen.recorder.main.videos.edit.ShadowVideoFrameGrabber;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVideoFrameGrabber.class, instrumentedPackages = ShadowVideoFrameGrabber.GRABBER)
public class AddPictureActivityTest {

    @Test
    public void pickedPictureIsPlacedOnTheVideo() throws Exception {
        String path = EditTestVideo.create("picture.mp4", 10000);
        EditTestVideo.openEditor(path);
        File sticker = new File(new File(path).getParentFile(), "sticker.png");
        try (FileOutputStream out = new FileOutputStream(sticker)) {
            // 40 by 20 pixels gives the 2:1 shape that the last assertion expects as aspectRatio
            // 2.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AddPictureActivity.start(RuntimeEnvironment.getApplication(), path);
        // start only fires an Intent, so the test takes that Intent from the application shadow
        // and builds the activity with it; the activity therefore sees exactly the extras start
        // put in.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AddPictureActivity picture = Robolectric.buildActivity(AddPictureActivity.class, intent).setup().get();
        View loading = picture.findViewById(R.id.edit_video_loading);
        VideoTestFiles.await(() -> loading.getVisibility() == View.GONE);

        picture.findViewById(R.id.durec_picture_add).performClick();
        // The add button must ask MediaPickerActivity for a result. The picker never runs: its
        // answer is fed straight back under the SELECTED_MEDIAS extra.
        ShadowActivity.IntentForResult picker = shadowOf(picture).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        ImageItem image = new ImageItem();
        // The picked item carries the file path through setName, and clip.path is later compared
        // against this same path.
        image.setName(sticker.getPath());
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(image);
        shadowOf(picture).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));
        picture.findViewById(R.id.durec_save).performClick();

        EditProject.ClipInfo clip = ProjectManager.getProject().imageTrack.clips.get(0);
        // Shown for 2 s in the middle of the frame, with the picture's 2:1 shape.
        assertEquals(sticker.getPath(), clip.path);
        // endTime minus startTime is in milliseconds, so 2000 means the picture covers 2 s of the
        // 10 s video.
        assertEquals(2000, clip.endTime - clip.startTime);
        assertEquals(0.5f, clip.centerX, 0.01f);
        assertEquals(2f, clip.aspectRatio, 0.01f);
    }
}
