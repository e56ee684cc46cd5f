/*
 * Opens TrimVideoActivity in two modes on a 10 s test video and checks what save writes into the
 * shared project. Mode 1 stores a trimRange and mode 0 a cutRange. Both tests go through open,
 * which waits until loading is hidden, so the range bar already has its maximum before the cursors
 * are set.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.EditTestVideo;
import com.dorvito.screen.recorder.main.videos.edit.ShadowVideoFrameGrabber;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.screen.recorder.main.videos.edit.ui.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The trim and remove-middle tools: the range between the cursors is kept, or cut out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVideoFrameGrabber.class, instrumentedPackages = ShadowVideoFrameGrabber.GRABBER)
public class TrimVideoActivityTest {

    /**
     * Shared launcher. start only queues an Intent, so the next started activity is taken from the
     * application shadow and built with setup. The call then blocks until the loading view is
     * GONE.
     */
    private static TrimVideoActivity open(String path, int mode) throws Exception {
        TrimVideoActivity.start(RuntimeEnvironment.getApplication(), path, mode);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TrimVideoActivity trim = Robolectric.buildActivity(TrimVideoActivity.class, intent).setup().get();
        View loading = trim.findViewById(R.id.edit_video_loading);
        VideoTestFiles.await(() -> loading.getVisibility() == View.GONE);
        return trim;
    }

    @Test
    public void trimStoresTheKeptRange() throws Exception {
        String path = EditTestVideo.create("trim.mp4", 10000);
        EditTestVideo.openEditor(path);
        TrimVideoActivity trim = open(path, 1);
        RangeSeekBar bar = trim.findViewById(R.id.trim_range_seek_bar);
        // The bar's maximum is the video length in milliseconds, 10000 for this clip, so the
        // cursor values are times.
        assertEquals(10000, bar.getMax());
        bar.setCursorValues(2000, 6000);
        trim.findViewById(R.id.durec_save).performClick();

        EditProject.TrimRange saved = ProjectManager.getProject().trimRange;
        assertEquals(2000, saved.start);
        assertEquals(6000, saved.end);
        // A valid save closes the activity. In the other test the refused save leaves it open.
        assertTrue(trim.isFinishing());
    }

    @Test
    public void removeMiddleKeepsAtLeastASecond() throws Exception {
        String path = EditTestVideo.create("cut.mp4", 10000);
        EditTestVideo.openEditor(path);
        TrimVideoActivity cut = open(path, 0);
        RangeSeekBar bar = cut.findViewById(R.id.trim_range_seek_bar);
        // 300 ms before and 500 ms after the cut: too little left, nothing is stored.
        bar.setCursorValues(300, 9500);
        // That leaves 800 ms in all. The save is refused, the activity stays open and cutRange
        // stays null.
        cut.findViewById(R.id.durec_save).performClick();
        assertFalse(cut.isFinishing());
        assertNull(ProjectManager.getProject().cutRange);

        // The same activity is reused after the refusal. Now 2000 ms come before the cut and 5000
        // ms after it, 7000 ms kept, so this save is stored.
        bar.setCursorValues(2000, 5000);
        cut.findViewById(R.id.durec_save).performClick();
        EditProject.CutRange saved = ProjectManager.getProject().cutRange;
        assertEquals(2000, saved.start);
        assertEquals(5000, saved.end);
    }
}
