/*
 * Drives the stitch-videos flow end to end under Robolectric. Two clips are written and registered
 * with the media shadows, Home's tools tab is opened, the stitch button is clicked, and the
 * picker's result is fed back so that Home starts MergeActivity. The merge screen is then built
 * from that intent and left to run until its failure toast shows. The test checks the order of
 * screens (Home, merge, then the picker again), that the toast shows exactly once, and that
 * VideoEdit holds no .mp4 afterwards.
 */
package com.dorvito.screen.recorder.main.videos.merge;

import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.await;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.mountRecordings;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.toastCount;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.writeMp4;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.dorvito.screen.recorder.main.picture.picker.loader.VideoItem;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Tools' "stitch videos": the pick goes through Home to the merge screen, which hands the clips to
 * the media engine's stitcher.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeActivityTest {

    @Test
    public void toolsPickMergesUpToTheEncoder() throws Exception {
        // The returned folder is the parent of VideoEdit, whose contents the last assertion
        // inspects.
        File recordings = mountRecordings();
        ArrayList<VideoItem> picked = new ArrayList<>();
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            File clip = writeMp4(recordings, name);
            // No real media stack here: the shadows know each file as a 2 s, 320x480 AVC video.
            DataSource source = DataSource.toDataSource(clip.getPath());
            ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 480), new byte[16]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            // The first MediaItem argument is picked.size() before the add, so a.mp4 gets 0 and
            // b.mp4 gets 1; the 2000 and 320x480 match the metadata just registered for the same
            // path.
            picked.add(new VideoItem(new MediaItem(picked.size(), clip.getPath(), 0, 0, MediaItem.MediaType.VIDEO), name, 2000, 320, 480));
        }

        // The "key_tab" extra opens the tools tab, so the stitch button exists once setup()
        // returns.
        Intent tools = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("key_tab", "tools");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tools).setup().get();
        home.findViewById(R.id.durec_stitch_video).performClick();
        // The click may start the picker later, so this polls with peek, which leaves the start
        // queued; the next line then removes it with get.
        await(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        // The picks go back as RESULT_OK under "SELECTED_MEDIAS", and Home answers by starting the
        // merge screen, which is taken from Home's queue next.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));

        Intent merge = shadowOf(home).getNextStartedActivity();
        assertEquals(MergeActivity.class.getName(), merge.getComponent().getClassName());
        // Building from the captured intent gives the merge screen the same clip list; setup()
        // takes it through create, start and resume.
        MergeActivity screen = Robolectric.buildActivity(MergeActivity.class, merge).setup().get();
        // The stitcher reads both clips, plans a 320x480 output in VideoEdit/ and stops at the encoder,
        // which Robolectric lacks: the merge fails once, and the picker comes back with the same clips.
        String failed = screen.getString(appstacks.message.R.string.TextAppearance_MaterialComponents_Headline6);
        await(() -> toastCount(failed) > 0);
        // After the failure the merge screen starts an activity for result, and that start must
        // target the picker.
        Intent again = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickerActivity.class.getName(), again.getComponent().getClassName());
        // Checked after the picker restarts, so a second report of the same failure would fail
        // here.
        assertEquals(1, toastCount(failed));
        // list() returns null when VideoEdit is absent, so this passes only if the folder exists
        // and holds no .mp4 file.
        assertArrayEquals(new String[0], new File(recordings, "VideoEdit").list((dir, name) -> name.endsWith(".mp4")));
    }
}
