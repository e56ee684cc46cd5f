/*
 * Robolectric test of the five tool buttons on the home screen's tools tab. A table supplies, for
 * each tool, its button, the request code the picker must be started with, the item to return as
 * the pick, and the activity expected to open. Each row clicks the button and polls until home
 * starts the picker. It then returns the item as the picker's result and polls again until home
 * starts the tool. Rows run in order against the same home activity, so each row's intents are
 * taken from the queue before the next row clicks.
 */
package com.dorvito.screen.recorder.main.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.picture.PictureCompositionActivity;
import com.dorvito.screen.recorder.main.picture.PictureEditActivity;
import com.dorvito.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.picture.picker.loader.VideoItem;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.dorvito.screen.recorder.main.videos.gifconvert.GifConvertActivity;
import com.dorvito.screen.recorder.main.videos.merge.MergeActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Tools tab: each tool asks for storage, opens the media picker for Home, and Home opens the tool with the pick.
 * The editors' interstitial answers no fill (the ad stand-in), so the picker opens at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {

    @Test
    public void eachToolPicksAndHomeOpensTheTool() throws Exception {
        // Mounts storage, grants the storage permission and returns the recordings folder where
        // the test MP4 is written.
        File dir = VideoTestFiles.mountRecordings();
        String video = VideoTestFiles.writeMp4(dir, "tools_test.mp4").getPath();
        ImageItem image = new ImageItem();
        // The image item only carries a path; no PNG is written at that path.
        image.setName(new File(dir, "tools_test.png").getPath());
        VideoItem videoItem = new VideoItem(new MediaItem(1, video, 0, 0, null), "tools_test.mp4", 1000, 320, 240);
        // The "key_tab" extra makes home open with the tools tab showing.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("key_tab", "tools")).setup().get();

        // Each row holds a button id, the request code the picker must receive, the item returned
        // as the pick, and the activity that must open. For example, the cut-video button must
        // start the picker with request code 3, and returning videoItem must open
        // VideoEditActivity.
        Object[][] tools = {
                {R.id.durec_cut_video, 3, videoItem, VideoEditActivity.class},
                {R.id.durec_stitch_video, 4, videoItem, MergeActivity.class},
                {R.id.durec_video_to_gif, 5, videoItem, GifConvertActivity.class},
                {R.id.durec_edit_picture, 1, image, PictureEditActivity.class},
                {R.id.durec_stitch_picture, 2, image, PictureCompositionActivity.class},
        };
        for (Object[] tool : tools) {
            home.findViewById((Integer) tool[0]).performClick();
            ShadowActivity.IntentForResult picker = null;
            // The picker opens only after the interstitial step finishes in the background. The
            // loop therefore idles and polls up to 200 times at 10 ms, about 2 s, and stops as
            // soon as an intent appears.
            for (int i = 0; i < 200 && picker == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                picker = shadowOf(home).getNextStartedActivityForResult();
            }
            assertNotNull(picker);
            assertEquals(MediaPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
            // tool[1] is a boxed Integer, so assertEquals compares it to the boxed requestCode
            // with equals.
            assertEquals(tool[1], picker.requestCode);

            ArrayList<Parcelable> picked = new ArrayList<>();
            // Both ImageItem and VideoItem are put into the Parcelable list, which requires them
            // to be Parcelable.
            picked.add((Parcelable) tool[2]);
            shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));
            Intent opened = null;
            // Opening the tool can also be asynchronous, so this uses the same bounded poll for
            // the next plain started activity.
            for (int i = 0; i < 200 && opened == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                opened = shadowOf(home).getNextStartedActivity();
            }
            assertEquals(((Class<?>) tool[3]).getName(), opened.getComponent().getClassName());
        }
    }
}
