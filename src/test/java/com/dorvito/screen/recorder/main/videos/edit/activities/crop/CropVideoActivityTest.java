package com.dorvito.screen.recorder.main.videos.edit.activities.crop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.crop.CropImageView;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.EditTestVideo;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropVideoActivityTest {

    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void dragStoresCropRect() throws Exception {
        String path = EditTestVideo.create("crop.mp4", 10000);
        EditTestVideo.openEditor(path);
        CropVideoActivity.launch(RuntimeEnvironment.getApplication(), path);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CropVideoActivity crop = Robolectric.buildActivity(CropVideoActivity.class, intent).setup().get();
        View loading = crop.findViewById(R.id.edit_video_loading);
        VideoTestFiles.await(() -> loading.getVisibility() == View.GONE);
        CropImageView box = (CropImageView) find(crop.getWindow().getDecorView(), CropImageView.class);
        float w = box.getWidth();
        float h = box.getHeight();
        touch(box, MotionEvent.ACTION_DOWN, w - 2, h / 2);
        touch(box, MotionEvent.ACTION_MOVE, w / 2, h / 2);
        touch(box, MotionEvent.ACTION_UP, w / 2, h / 2);
        crop.findViewById(R.id.durec_save).performClick();
        // The right edge dragged to the middle: the left half of the frame is kept.
        RectF kept = ProjectManager.getProject().cropInfo.rect;
        assertEquals(0f, kept.left, 0f);
        assertEquals(0.5f, kept.right, 0.01f);
        assertEquals(1f, kept.bottom, 0f);
    }
}
