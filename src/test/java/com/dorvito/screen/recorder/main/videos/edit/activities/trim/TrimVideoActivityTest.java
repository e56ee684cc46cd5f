package com.dorvito.screen.recorder.main.videos.edit.activities.trim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.EditTestVideo;
import com.dorvito.screen.recorder.main.videos.edit.ShadowVideoFrameGrabber;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.screen.recorder.main.videos.edit.ui.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVideoFrameGrabber.class, instrumentedPackages = ShadowVideoFrameGrabber.GRABBER)
public class TrimVideoActivityTest {

    @Test
    public void trimStoresKeptRange() throws Exception {
        String path = EditTestVideo.create("trim.mp4", 10000);
        TrimVideoActivity.start(RuntimeEnvironment.getApplication(), path, 1);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TrimVideoActivity trim = Robolectric.buildActivity(TrimVideoActivity.class, intent).setup().get();
        RangeSeekBar bar = trim.findViewById(R.id.trim_range_seek_bar);
        View loading = trim.findViewById(R.id.edit_video_loading);
        VideoTestFiles.await(() -> loading.getVisibility() == View.GONE);
        System.out.println("DBG max=" + bar.getMax() + " loading=" + loading.getVisibility());
        bar.setCursorValues(2000, 6000);
        trim.findViewById(R.id.durec_save).performClick();
        assertEquals(2000, ProjectManager.getProject().trimRange.start);
        assertEquals(6000, ProjectManager.getProject().trimRange.end);
    }
}
