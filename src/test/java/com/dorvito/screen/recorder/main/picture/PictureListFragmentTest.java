/*
 * Runs the screenshots tab of HomeActivity from start to end over real files. Two screenshots are
 * written and a share target for images is registered with the package manager. The test then
 * ticks both grid cells, shares them through the dialog, ticks them again and stitches, opens a
 * preview, deletes after confirming, and finally sends the ADD_NEW_IMAGE and REMOVE_IMAGE local
 * broadcasts. Each step waits on the adapter's item count, which is one header row plus one row
 * per picture.
 */
package com.dorvito.screen.recorder.main.picture;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.click;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.layout;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.mountPictures;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.png;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.picture.picker.MediaPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PictureListFragmentTest {

    /**
     * Covers one flow over shared state, so each step depends on the selection and files left by
     * the steps before it.
     */
    @Test
    public void screenshotsTabListsSelectsSharesStitchesDeletesAndRefreshes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mountPictures();
        File dir = new File(RecordingPaths.RecordMasterPaths.getRecordMasterScreenshotDir());
        File first = png(dir, "shot1.png");
        // Both screenshots are written into the screenshot folder before HomeActivity is created,
        // so the first load finds them.
        File second = png(dir, "shot2.png");
        // a share target for pictures
        ComponentName target = new ComponentName("com.example.gallery", "com.example.gallery.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);

        // The "key_tab" extra set to "screenShot" opens Home on the screenshots page.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("key_tab", "screenShot")).setup().get();
        View page = home.findViewById(com.dorvito.capturefree.recorder.R.id.durec_picture_list_recycle_view);
        RecyclerView grid = (RecyclerView) page;
        // The count of 3 is the header plus the two screenshots.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);

        // select both pictures (the header row is item 0)
        tick(grid, 1);
        tick(grid, 2);
        TextView stitch = home.findViewById(com.dorvito.capturefree.recorder.R.id.durec_picture_list_stitch);
        // The stitch control shows as selected once two pictures are ticked.
        assertTrue(stitch.isSelected());

        // share: the dialog lists the target; a tap sends both pictures to it
        home.findViewById(com.dorvito.capturefree.recorder.R.id.durec_picture_list_share).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView targets = ShadowDialog.getLatestDialog().findViewById(com.dorvito.capturefree.recorder.R.id.durec_share_list_recycle_view);
        // The dialog's list is laid out by hand so the view holder at position 0 exists to be
        // tapped.
        layout(targets);
        targets.findViewHolderForAdapterPosition(0).itemView.findViewById(com.dorvito.capturefree.recorder.R.id.durec_share_item_layout).performClick();
        Intent shared = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals(target, shared.getComponent());
        // Two pictures are sent together, so the action is SEND_MULTIPLE with two streams.
        assertEquals(2, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // stitch the selection
        tick(grid, 1);
        tick(grid, 2);
        stitch.performClick();
        Intent stitched = shadowOf(home).getNextStartedActivity();
        assertEquals(PictureCompositionActivity.class.getName(), stitched.getComponent().getClassName());
        // The stitch intent carries the selected files' paths under "paths".
        assertEquals(2, stitched.getStringArrayListExtra("paths").size());

        // preview a picture
        layout(grid);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(com.dorvito.capturefree.recorder.R.id.durec_picture_list_image).performClick();
        assertEquals(MediaPreviewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // delete the selection after confirming
        home.findViewById(com.dorvito.capturefree.recorder.R.id.durec_picture_list_delete).performClick();
        // The looper runs so the confirmation dialog is showing before its button is searched for
        // by its label.
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(com.dorvito.capturefree.recorder.R.string.durec_picture_delete));
        // A count of 1 means only the header is left, and the files themselves are removed from
        // disk.
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertFalse(first.exists());
        assertFalse(second.exists());

        // a new screenshot is added on ADD_NEW_IMAGE, a removed one on REMOVE_IMAGE
        File third = png(dir, "shot3.png");
        // The broadcast names the file by its path under "key_image_path", and the grid grows by
        // one row for it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dorvito.screen.recorder.action.ADD_NEW_IMAGE")
                .putExtra("key_image_path", third.getAbsolutePath()));
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dorvito.screen.recorder.action.REMOVE_IMAGE")
                .putExtra("key_image_path", third.getAbsolutePath()));
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
    }

    /**
     * The grid is laid out first so the row's view holder exists; clicking the tick then toggles
     * that row's selection.
     */
    private static void tick(RecyclerView grid, int position) {
        layout(grid);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(com.dorvito.capturefree.recorder.R.id.durec_picture_list_tick).performClick();
    }
}
