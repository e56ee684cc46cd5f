/*
 * Drives MediaPickerActivity from Home's Tools tab against FakeMediaStore, which holds two
 * screenshots and one mp4. The test picks one picture for the editor, two for stitching and one
 * video, then takes a camera shot through the grid's header cell. Each tool is tapped in Home, the
 * queued intent is turned into a picker activity, and the picker's result is fed back to Home to
 * see which activity Home starts next. For the camera, the test writes the photo where the
 * EXTRA_OUTPUT uri points and checks that the picker returns it and records it in the media store.
 */
package com.dorvito.screen.recorder.main.picture.picker;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.layout;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.mountPictures;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.png;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.picture.FakeMediaStore;
import com.dorvito.screen.recorder.main.picture.PictureCompositionActivity;
import com.dorvito.screen.recorder.main.picture.PictureEditActivity;
import com.dorvito.screen.recorder.main.picture.picker.loader.VideoItem;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

    /** Picks from the Tools tab: one picture for the editor, two for stitching, one video, and a camera shot. */
    @Test
    public void picksImagesVideosAndCameraShotsForHome() throws Exception {
        File dir = mountPictures();
        // The provider must be registered before the picker's loader runs, so the rows added below
        // are what it queries.
        FakeMediaStore media = FakeMediaStore.register();
        File shots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        media.add("images", png(shots, "a.png"), "image/png", 0);
        media.add("images", png(shots, "b.png"), "image/png", 0);
        File video = VideoTestFiles.writeMp4(new File(dir.getParentFile(), "Movies"), "clip.mp4");
        // Only the video row gets a duration, 3000 ms; the pictures pass 0.
        media.add("video", video, "video/mp4", 3000);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("key_tab", "tools")).setup().get();

        // edit a picture: a single pick returns at once and Home opens the editor on it
        Activity picker = pick(home, R.id.durec_edit_picture, 2);
        RecyclerView grid = picker.findViewById(R.id.rv_photos);
        // A single pick ends the picker at once, without a done button.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(picker.isFinishing());
        Intent edit = returnToHome(home, picker);
        assertEquals(PictureEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the picked file's path under "path".
        assertTrue(edit.getStringExtra("path").endsWith(".png"));

        // stitch pictures: two ticked, done returns both and Home opens the composition
        picker = pick(home, R.id.durec_stitch_picture, 2);
        grid = picker.findViewById(R.id.rv_photos);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.v_selected).performClick();
        // The grid is laid out again after the first tick so the view holder at position 1 exists.
        layout(grid);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.v_selected).performClick();
        // The done action returns every ticked item at once.
        picker.findViewById(com.calrevel.R.id.abc_list_menu_item_radio).performClick();
        Intent stitch = returnToHome(home, picker);
        assertEquals(PictureCompositionActivity.class.getName(), stitch.getComponent().getClassName());
        assertEquals(2, stitch.getStringArrayListExtra("paths").size());

        // edit a video: the video grid returns the video
        picker = pick(home, R.id.durec_cut_video, 1);
        grid = picker.findViewById(R.id.rv_photos);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The result is read straight from the picker here; Home is not involved.
        ArrayList<VideoItem> videos = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        assertEquals(video.getAbsolutePath(), videos.get(0).getName());

        // camera: the header cell asks the camera app for a photo, which then heads the grid
        picker = Robolectric.buildActivity(MediaPickerActivity.class, MediaPicker.newBuilder().setMediaType(2)
                .setShowCamera(true).setMaxCount(1).setPreviewEnabled(false).buildIntent(home)).setup().get();
        RecyclerView cameraGrid = picker.findViewById(R.id.rv_photos);
        // Three cells are the camera header plus the two screenshots.
        waitFor(() -> cameraGrid.getAdapter().getItemCount() == 3);
        grid = cameraGrid;
        layout(grid);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the photo where the file provider's uri points
        png(new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length())).getParentFile(),
                output.getLastPathSegment());
        // Delivering RESULT_OK makes the picker add the new shot, which then heads the grid just
        // after the camera cell.
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        layout(grid);
        // Position 1 is the new shot, because the camera header stays at 0.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        ArrayList<MediaItem> shot = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        assertTrue(shot.get(0).getName().contains("DCIM/Camera/IMG_"));
        // Exactly one row with the shot's path shows that the picker recorded the photo in the
        // media store.
        try (android.database.Cursor c = picker.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, "_data=?", new String[]{shot.get(0).getName()}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** Taps the tool and starts the picker it asks for; waits until the grid holds the expected cells. */
    private static Activity pick(HomeActivity home, int tool, int cells) throws Exception {
        home.findViewById(tool).performClick();
        // The picker may be started asynchronously after the tap, so the test waits until an
        // intent is queued.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaPickerActivity.class.getName(), intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.rv_photos);
        // The grid is filled by an asynchronous load, so the test waits for the expected number of
        // cells before laying it out.
        waitFor(() -> grid.getAdapter().getItemCount() == cells);
        layout(grid);
        return picker;
    }

    private static Intent returnToHome(HomeActivity home, Activity picker) {
        ShadowActivity shadow = shadowOf(picker);
        // The picker's result code and data are delivered to Home as an activity result, with the
        // picker's intent as the request. Home's next started activity is what it chose to open
        // with that result.
        shadowOf(home).receiveResult(picker.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        return shadowOf(home).getNextStartedActivity();
    }
}
