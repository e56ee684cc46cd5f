/*
 * Runs Home's localVideos tab against MP4 files written into the recordings folder, which is
 * mounted again before each test. The tall h1200dp screen lets every card be laid out. Helpers
 * open Home on that tab and read the cards top to bottom, counting only rows that have a
 * durec_video_name view. Another helper taps entries in a card's popup menu. The tests cover
 * ordering and the save broadcast, the storage-permission gate, play, share and edit intents,
 * rename and delete with confirmation, and batch selection with back.
 */
package com.dorvito.screen.recorder.main.videos.local;

import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.addVideoSharer;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.await;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.clickPositive;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.mountRecordings;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.writeMp4;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.player.PlayerActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Home's "localVideos" tab: the list of own recordings and what it does with them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LocalVideosFragmentTest {

    /**
     * Reassigned by setUp before each test, and every file a test writes goes here.
     */
    private File recordings;

    @Before
    public void setUp() {
        recordings = mountRecordings();
    }

    private HomeActivity openLocalVideos() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("key_tab", "localVideos");
        // setup takes the activity through create, start and resume and makes it visible, so the
        // fragment begins loading as soon as Home opens.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /** The names shown on the video cards, top to bottom. */
    private static List<String> cardNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.durec_video_name);
            // Rows without a name view are not video cards and are skipped, so the header is never
            // counted.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The card views showing a video, top to bottom. */
    private static List<View> cards(RecyclerView list) {
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Uses the same filter as cardNames but returns the views, so tests can click inside a
            // card.
            if (list.getChildAt(i).findViewById(R.id.durec_video_name) != null) {
                cards.add(list.getChildAt(i));
            }
        }
        return cards;
    }

    /** Opens the card's menu and taps one of its entries. */
    private static void tapMenu(HomeActivity home, View card, int entry) {
        card.findViewById(R.id.durec_video_menu).performClick();
        // The popup menu is added to the window manager as its own view. The last view added is
        // taken to be the menu that was just opened.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(home.getWindowManager())).getViews();
        windows.get(windows.size() - 1).findViewById(entry).performClick();
        // Idling the main looper runs whatever the tap posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsRecordingsAndFollowsBroadcasts() throws Exception {
        // Distinct modification times fix the order: second.mp4, being newer, is expected above
        // first.mp4.
        writeMp4(recordings, "first.mp4").setLastModified(1_000_000L);
        writeMp4(recordings, "second.mp4").setLastModified(2_000_000L);

        HomeActivity home = openLocalVideos();
        RecyclerView list = home.findViewById(R.id.durec_local_video_recycle_view);
        await(() -> cardNames(list).size() == 2);
        assertEquals(List.of("second", "first"), cardNames(list));

        // A new recording is saved: its broadcast puts it at the top.
        File third = writeMp4(recordings, "third.mp4");
        // third.mp4 keeps the current time as its lastModified, far above the 2,000,000 ms of
        // second.mp4. So the top is also where ordering by time would put it.
        RecordingUtils.saveVideo(home, third.getPath(), false, false);
        await(() -> cardNames(list).size() == 3);
        assertEquals(List.of("third", "second", "first"), cardNames(list));
    }

    @Test
    public void listWaitsForStoragePermission() throws Exception {
        writeMp4(recordings, "clip.mp4");
        // Both storage permissions are denied before Home opens, so the list starts out hidden
        // behind the permission view.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = openLocalVideos();
        RecyclerView list = home.findViewById(R.id.durec_local_video_recycle_view);
        // Polls until the permission view, with its button, has been added.
        await(() -> home.findViewById(R.id.no_permission_function_btn) != null);
        View button = home.findViewById(R.id.no_permission_function_btn);
        assertTrue(button.isShown());
        assertEquals(View.GONE, list.getVisibility());

        // Granted elsewhere: the view's button sends the grant and the list loads.
        mountRecordings();
        // The click makes the fragment try again. After it the single clip appears and the button
        // is no longer shown.
        button.performClick();
        await(() -> cardNames(list).size() == 1);
        assertEquals(List.of("clip"), cardNames(list));
        assertFalse(button.isShown());
    }

    @Test
    public void cardPlaysSharesAndEdits() throws Exception {
        File clip = writeMp4(recordings, "clip.mp4");
        // addVideoSharer registers an activity for sending videos and returns its component, which
        // the share Intent must target.
        ComponentName sharer = addVideoSharer();
        HomeActivity home = openLocalVideos();
        RecyclerView list = home.findViewById(R.id.durec_local_video_recycle_view);
        await(() -> cards(list).size() == 1);
        View card = cards(list).get(0);

        // Tapping the card body plays the video in PlayerActivity.
        card.findViewById(R.id.durec_video_container).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());

        card.findViewById(R.id.durec_video_share).performClick();
        // The share dialog appears asynchronously, so the test waits for it. Clicking the first
        // item row sends ACTION_SEND to the registered component.
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.durec_share_item_layout).performClick();
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(sharer, sent.getComponent());

        tapMenu(home, card, R.id.durec_menu_edit_layout);
        // The edit screen is started asynchronously, so its Intent is peeked for before being
        // taken. It must carry the clip's path in extra_video_path.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(clip.getPath(), edit.getStringExtra("extra_video_path"));
    }

    @Test
    public void cardRenamesAndDeletes() throws Exception {
        writeMp4(recordings, "clip.mp4");
        HomeActivity home = openLocalVideos();
        RecyclerView list = home.findViewById(R.id.durec_local_video_recycle_view);
        await(() -> cards(list).size() == 1);

        tapMenu(home, cards(list).get(0), R.id.durec_menu_rename_layout);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_name_editor)).setText("holiday");
        // clickPositive confirms the latest dialog. The file becomes holiday.mp4 with its
        // extension kept, while the card shows the name without it.
        clickPositive();
        assertTrue(new File(recordings, "holiday.mp4").exists());
        assertEquals(List.of("holiday"), cardNames(list));

        tapMenu(home, cards(list).get(0), R.id.durec_menu_delete_layout);
        clickPositive();
        // Deletion is applied asynchronously, so the test polls until no card is left before
        // checking the file.
        await(() -> cards(list).isEmpty());
        assertFalse(new File(recordings, "holiday.mp4").exists());
    }

    @Test
    public void batchModeDeletesSelectionAndHomeBackLeavesIt() throws Exception {
        // Times of 1,000,000, 2,000,000 and 3,000,000 ms order the cards c, b, a from top to
        // bottom.
        writeMp4(recordings, "a.mp4").setLastModified(1_000_000L);
        writeMp4(recordings, "b.mp4").setLastModified(2_000_000L);
        writeMp4(recordings, "c.mp4").setLastModified(3_000_000L);
        HomeActivity home = openLocalVideos();
        RecyclerView list = home.findViewById(R.id.durec_local_video_recycle_view);
        await(() -> cards(list).size() == 3);

        // A long press starts batch mode with that card selected; a tap selects one more.
        cards(list).get(0).findViewById(R.id.durec_video_container).performLongClick();
        // Idling after the long press lets batch mode take effect before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 is a, the oldest. With c already selected, b is the only card left unselected.
        cards(list).get(2).findViewById(R.id.durec_video_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View deleteIcon = home.findViewById(R.id.durec_local_batch_select_icon);
        assertEquals(View.VISIBLE, deleteIcon.getVisibility());

        deleteIcon.performClick();
        clickPositive();
        // Deleting c and a leaves one card, b, and the batch icon hides once the delete is done.
        await(() -> cards(list).size() == 1);
        assertEquals(List.of("b"), cardNames(list));
        assertFalse(new File(recordings, "a.mp4").exists());
        assertEquals(View.GONE, deleteIcon.getVisibility());

        // Again into batch mode, and Home's back leaves it without closing Home.
        cards(list).get(0).findViewById(R.id.durec_video_container).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, deleteIcon.getVisibility());
        // In batch mode back only ends the mode: the icon hides, Home keeps running and b.mp4
        // stays untouched.
        home.onBackPressed();
        assertEquals(View.GONE, deleteIcon.getVisibility());
        assertFalse(home.isFinishing());
        assertTrue(new File(recordings, "b.mp4").exists());
    }
}
