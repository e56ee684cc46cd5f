/*
 * Follows the video-to-GIF tool from Home's tools tab into GifConvertActivity and through one
 * conversion attempt. A minimal MP4 is written to the mounted recordings folder and registered
 * with Robolectric's media shadows. The picker request started by the tools button is answered
 * with that file, and Home's next started Intent must carry its path. The GIF screen built from
 * that Intent is told to convert. The test then waits for the failure toast and checks that the
 * progress view is hidden and that no .gif file was written.
 */
package com.dorvito.screen.recorder.main.videos.gifconvert;

import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.await;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.mountRecordings;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.toastCount;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.writeMp4;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.picture.picker.loader.VideoItem;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Tools' "video to GIF": the pick goes through Home to the GIF screen, whose converter runs up to
 * the video decoder. Robolectric has no codec, so the run ends on the converter's error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class GifConvertActivityTest {

    @Test
    public void toolsPickOpensGifScreenAndConvertsUpToTheCodec() throws Exception {
        // Both the clip and the GIF folder checked at the end sit under this directory.
        File recordings = mountRecordings();
        File clip = writeMp4(recordings, "clip.mp4");
        // No real media stack here: the shadows know this file as a 2 s, 320x480 AVC video.
        DataSource source = DataSource.toDataSource(clip.getPath());
        // MediaInfo gets a duration of 2000 ms, matching the 2000 passed in the VideoItem below.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2000, 0));
        // One AVC track of 320x480 with a 16-byte sample buffer. Its size matches the width and
        // height given to the VideoItem below.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 480), new byte[16]);

        Intent tools = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("key_tab", "tools");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tools).setup().get();
        home.findViewById(R.id.durec_video_to_gif).performClick();
        // The picker is started after the click returns, so the test polls with peek, which leaves
        // the Intent queued, before taking it.
        await(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        ArrayList<VideoItem> picked = new ArrayList<>();
        // The VideoItem repeats the path, 2000 ms and 320x480 given to the shadows, so the pick
        // and the shadowed file agree.
        picked.add(new VideoItem(new MediaItem(1, clip.getPath(), 0, 0, MediaItem.MediaType.VIDEO), "clip", 2000, 320, 480));
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));

        // Receiving the result makes Home start the GIF screen, and that Intent is the next one
        // started.
        Intent gif = shadowOf(home).getNextStartedActivity();
        assertEquals(clip.getPath(), gif.getStringExtra("extra_video_path"));
        GifConvertActivity screen = Robolectric.buildActivity(GifConvertActivity.class, gif).setup().get();
        // The screen uses the video-to-GIF string as its title.
        assertEquals(screen.getString(R.string.durec_video_to_gif), ((TextView) screen.findViewById(R.id.durec_title)).getText().toString());

        screen.findViewById(R.id.gif_convert_btn).performClick();
        View progress = screen.findViewById(R.id.gif_convert_progress);
        // Checked right after the click: the progress shows before the converter reaches the
        // decoder.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // This is the text the test waits to see as a toast when conversion fails; toastCount
        // counts the toasts that carry it.
        String failed = screen.getString(appstacks.message.R.string.Widget_AppCompat_Spinner);
        await(() -> toastCount(failed) > 0);
        // The decoder could not start: the converter gives up, hides its progress and leaves no GIF behind.
        assertTrue(progress.getVisibility() != View.VISIBLE);
        // list would return null if the folder were missing, and that would fail this assertion.
        // So the GIF folder must exist and hold no .gif file.
        assertArrayEquals(new String[0], new File(recordings, "GIF").list((dir, name) -> name.endsWith(".gif")));
    }
}
