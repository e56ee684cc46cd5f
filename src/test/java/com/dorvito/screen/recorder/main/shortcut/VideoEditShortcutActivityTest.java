/*
 * Robolectric test of the video-edit shortcut's flow. It creates the pinned shortcut from a
 * throwaway activity and waits for ShortcutManager to list it. It then launches
 * VideoEditShortcutActivity with the shortcut's own intent, checks that the media picker is
 * requested with DATA_TYPE 0, and feeds back one picked video. The shortcut must then start
 * VideoEdit2Activity with that video's path and finish itself.
 */
package com.dorvito.screen.recorder.main.shortcut;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import com.dorvito.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.dorvito.screen.recorder.main.picture.picker.loader.VideoItem;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** The pinned video-edit shortcut picks one video and hands it to the editor. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditShortcutActivityTest {

    @Test
    public void shortcutPicksAVideoForTheEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // createShortcut only needs an activity context, so a bare Activity is set up for it.
        VideoEditShortcutActivity.createShortcut(Robolectric.buildActivity(Activity.class).setup().get());
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Pinning may complete later, so the test polls until at least one pinned shortcut exists.
        waitFor(() -> !shortcuts.getPinnedShortcuts().isEmpty());
        // Using the pinned shortcut's stored intent tests exactly what a launcher would start.
        Intent launch = shortcuts.getPinnedShortcuts().get(0).getIntent();

        Activity shortcut = Robolectric.buildActivity(VideoEditShortcutActivity.class, launch).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(shortcut).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the assertion instead of passing by
        // accident.
        assertEquals(0, pick.intent.getIntExtra("DATA_TYPE", -1));

        ArrayList<VideoItem> picked = new ArrayList<>();
        // One video item whose path, "/sdcard/rec.mp4", is later expected as the editor's extra.
        picked.add(new VideoItem(new MediaItem(1, "/sdcard/rec.mp4", 0, 0L, MediaItem.MediaType.VIDEO), "rec", 1000L, 720, 1280));
        shadowOf(shortcut).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("SELECTED_MEDIAS", picked));
        // The shortcut handles the result by posting work to the main looper, so the looper is run
        // before the editor intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(shortcut).getNextStartedActivity();
        assertEquals(VideoEdit2Activity.class.getName(), editor.getComponent().getClassName());
        assertEquals("/sdcard/rec.mp4", editor.getStringExtra("extra_video_path"));
        // The shortcut is expected to finish once it has handed the video on.
        assertTrue(shortcut.isFinishing());
    }
}
