package com.dorvito.screen.recorder.main.videos.edit.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dorvito.capturefree.recorder.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    @Test
    public void hubListsTools() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[16]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putExtra("extra_video_path", video.getPath());
        VideoEditActivity hub = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tools = hub.findViewById(R.id.video_edit_tools);
        tools.measure(0, 0);
        tools.layout(0, 0, 1000, 200);
        assertEquals(10, tools.getAdapter().getItemCount());
    }
}
