/*
 * Exercises SpeedVideoActivity on a 10 s video that is first opened in the editor, with
 * ShadowVideoFrameGrabber installed for the GRABBER package. The activity is built from the Intent
 * its start method fires, and the test waits until loading is hidden. The left button opens a
 * dialog whose seek bar sets the speed. Confirming that dialog and then saving must write exactly
 * one entry into the project's speedSettings.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.speed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.EditTestVideo;
import com.dorvito.screen.recorder.main.videos.edit.ShadowVideoFrameGrabber;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVideoFrameGrabber.class, instrumentedPackages = ShadowVideoFrameGrabber.GRABBER)
public class SpeedVideoActivityTest {

    @Test
    public void speedSnippetIsStored() throws Exception {
        String path = EditTestVideo.create("speed.mp4", 10000);
        EditTestVideo.openEditor(path);
        SpeedVideoActivity.start(RuntimeEnvironment.getApplication(), path);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SpeedVideoActivity speed = Robolectric.buildActivity(SpeedVideoActivity.class, intent).setup().get();
        View loading = speed.findViewById(R.id.edit_video_loading);
        VideoTestFiles.await(() -> loading.getVisibility() == View.GONE);
        speed.findViewById(R.id.left_btn).performClick();
        // getLatestDialog returns the dialog shown most recently, which is the one the left button
        // has just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.speed_seek_bar)).setProgress(75);
        // pos_btn confirms the dialog with the seek bar's progress as it now stands, 75 out of its
        // range.
        dialog.findViewById(R.id.pos_btn).performClick();
        speed.findViewById(R.id.durec_save).performClick();
        EditProject.MusicEntry entry = ProjectManager.getProject().speedSettings.entries.get(0);
        // The slider at three quarters is 1.5x.
        assertEquals(1.5f, entry.speed, 0f);
        // Exactly one entry: a single confirm followed by a save must not add a duplicate.
        assertEquals(1, ProjectManager.getProject().speedSettings.entries.size());
    }
}
