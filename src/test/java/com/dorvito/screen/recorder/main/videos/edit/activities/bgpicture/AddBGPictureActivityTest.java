/*
 * Checks the background tool. With the editor open on a 10 s recording, choosing the first
 * recommended picture and saving must set the project's background to an app picture that keeps
 * its bitmap.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.bgpicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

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
public class AddBGPictureActivityTest {

    @Test
    public void recommendedPictureBecomesTheBackground() throws Exception {
        String path = EditTestVideo.create("bg.mp4", 10000);
        // Opening the editor creates the project that the tool later writes into.
        EditTestVideo.openEditor(path);
        // The screen's own start builds the launch intent. The activity is then built from that
        // recorded intent.
        AddBGPictureActivity.start(RuntimeEnvironment.getApplication(), path);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AddBGPictureActivity bg = Robolectric.buildActivity(AddBGPictureActivity.class, intent).setup().get();
        View loading = bg.findViewById(R.id.edit_video_loading);
        // The picture list is only read after the loading view is gone.
        VideoTestFiles.await(() -> loading.getVisibility() == View.GONE);
        // The first page lists the recommended pictures.
        ViewPager pages = bg.findViewById(R.id.durec_add_picture_view_pager);
        // The recommended list is the first child of the pager's first page.
        RecyclerView recommended = (RecyclerView) ((ViewGroup) pages.getChildAt(0)).getChildAt(0);
        // Rows appear after the pictures load, so the test waits for at least one.
        VideoTestFiles.await(() -> recommended.getChildCount() > 0);
        recommended.getChildAt(0).findViewById(R.id.recommended_picture_container).performClick();
        // Saving writes the chosen picture into the shared project.
        bg.findViewById(R.id.durec_save).performClick();

        EditProject.PictureTrack background = ProjectManager.getProject().background;
        // A picture of the app's own (type 2), stored with its bitmap for the export.
        assertEquals(2, background.type);
        assertNotNull(background.bitmap);
    }
}
