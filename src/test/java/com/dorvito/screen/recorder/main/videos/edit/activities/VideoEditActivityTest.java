/*
 * Checks the editor hub end to end. The local-video edit action must start the editor, and the
 * editor must create a project on that video. Each entry in the tool list must start its own
 * screen with the video's path. The test waits for the launcher to start an activity, builds the
 * editor from that exact intent, then clicks every tool row in turn and reads the intent each
 * click started.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.EditTestVideo;
import com.dorvito.screen.recorder.main.videos.edit.activities.bgpicture.AddBGPictureActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.caption.AddCaptionActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.crop.CropVideoActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.AddIntroOrOutroActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.music.AddBGMusicActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.picture.AddPictureActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.rotate.RotateVideoActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.speed.SpeedVideoActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.trim.TrimVideoActivity;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The editor's home: how the program opens it on a video, and the tools it lists. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    @Test
    public void editButtonOpensTheEditorWithItsTools() throws Exception {
        String path = EditTestVideo.create("edit.mp4", 10000);
        // A local video's edit button.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MediaLauncher.editVideo(caller, path, "localVideo");
        Intent[] started = new Intent[1];
        // The launch is polled for rather than read once. The one-element array lets the lambda
        // keep the intent it found.
        VideoTestFiles.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The editor is built from the launcher's own intent, so it reads the extras the program
        // really sets.
        VideoEditActivity hub = Robolectric.buildActivity(VideoEditActivity.class, started[0]).setup().get();
        // The project singleton must now point at the launched video.
        assertEquals(path, ProjectManager.getProject().videoPath);

        // Each tool opens its own screen on the same video, in the order shown.
        List<Class<?>> expected = Arrays.asList(TrimVideoActivity.class, TrimVideoActivity.class,
                AddBGMusicActivity.class, AddCaptionActivity.class, AddPictureActivity.class,
                AddIntroOrOutroActivity.class, AddBGPictureActivity.class, CropVideoActivity.class,
                SpeedVideoActivity.class, RotateVideoActivity.class);
        RecyclerView tools = hub.findViewById(R.id.video_edit_tools);
        // Ten rows with TrimVideoActivity listed twice, so the count also catches a tool added or
        // dropped.
        assertEquals(expected.size(), tools.getAdapter().getItemCount());
        for (int i = 0; i < expected.size(); i++) {
            // Each row is scrolled into place first. findViewHolderForAdapterPosition returns null
            // for a position that has no laid-out view holder.
            tools.scrollToPosition(i);
            VideoTestFiles.await(() -> true);
            tools.findViewHolderForAdapterPosition(i).itemView.performClick();
            // Tools are started from the hub, so each click's intent is read from the hub's
            // shadow, one per click in order.
            Intent tool = shadowOf(hub).getNextStartedActivity();
            assertEquals(expected.get(i).getName(), tool.getComponent().getClassName());
            assertEquals(path, tool.getStringExtra("extra_video_path"));
        }
    }
}
