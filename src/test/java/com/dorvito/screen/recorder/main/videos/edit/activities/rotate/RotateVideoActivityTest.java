/*
 * Checks that rotating a video also turns a crop already stored in the project. The crop rect is
 * written through ProjectManager before RotateVideoActivity starts, so the activity has to pick it
 * up when it loads. One click on the rotate button and a save then must leave rotation 90 and the
 * rect mapped onto the turned frame.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.rotate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.EditTestVideo;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RotateVideoActivityTest {

    @Test
    public void quarterTurnTurnsTheCropWithThePicture() throws Exception {
        String path = EditTestVideo.create("rotate.mp4", 10000);
        EditTestVideo.openEditor(path);
        // The crop tool kept the left half of the frame.
        EditProject project = ProjectManager.getProject();
        project.cropInfo = new EditProject.CropInfo();
        // The rect is in fractions of the frame: left 0, top 0, right 0.5, bottom 1.
        project.cropInfo.rect = new RectF(0, 0, 0.5f, 1);
        // Saved before the launch, so the crop is already in the project when the activity loads
        // it.
        ProjectManager.saveProject(project);

        RotateVideoActivity.start(RuntimeEnvironment.getApplication(), path);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RotateVideoActivity rotate = Robolectric.buildActivity(RotateVideoActivity.class, intent).setup().get();
        View loading = rotate.findViewById(R.id.edit_video_loading);
        VideoTestFiles.await(() -> loading.getVisibility() == View.GONE);
        // One click is expected to be a single quarter turn, which gives rotation 90 below.
        rotate.findViewById(R.id.rotate_btn).performClick();
        rotate.findViewById(R.id.durec_save).performClick();

        EditProject saved = ProjectManager.getProject();
        assertEquals(90, saved.rotateInfo.rotation);
        // Turned clockwise, the left half is the top half.
        assertEquals(new RectF(0, 0, 1, 0.5f), saved.cropInfo.rect);
    }
}
