/*
 * Robolectric tests of the result page shown after a video is made. Both tests go through the open
 * helper, which registers shadow metadata for the file and starts the page as a caller activity
 * would. The first test waits for duration and share row to fill, then checks the title, size,
 * thumbnail, fallback ad card and sharing. The second puts the device on Wi-Fi and checks that the
 * ad slot falls back to the subscribe card.
 */
package com.dorvito.screen.recorder.main.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** The page shown after an edit, a merge or a GIF: the result, its share grid and an ad slot. */
@RunWith(RobolectricTestRunner.class)
public class DuVideoEditResultActivityTest {

    @Test
    public void showsVideoAndSharesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file goes into the "VideoEdit" subfolder of the mounted recordings folder; only its
        // path, name and length matter below.
        File video = VideoTestFiles.writeMp4(new File(VideoTestFiles.mountRecordings(), "VideoEdit"), "20240101_120000_edited.mp4");
        // One app on the device takes shared videos.
        ComponentName sharer = VideoTestFiles.addVideoSharer();
        DuVideoEditResultActivity page = open(video);
        TextView duration = page.findViewById(R.id.video_duration);
        ViewGroup shareRow = page.findViewById(R.id.share_content_line_1);
        // The duration and the share row fill in asynchronously, so the test waits for both before
        // asserting.
        VideoTestFiles.await(() -> duration.getText().length() > 0 && shareRow.getChildCount() == 4);

        // 65000 ms from the shadow metadata is 65 s, which the page shows as 01:05.
        assertEquals("01:05", duration.getText().toString());
        // The title is the file name without ".mp4".
        assertEquals("20240101_120000_edited", ((TextView) page.findViewById(R.id.video_title)).getText().toString());
        // The size text uses the file's exact byte length followed by "B".
        assertEquals("Size: " + video.length() + "B", ((TextView) page.findViewById(R.id.video_size)).getText().toString());
        Bitmap thumb = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.video_thumb_view)).getDrawable()).getBitmap();
        // 16x9 is the frame registered for time 0 in open, so the thumbnail comes from the
        // retriever.
        assertEquals(16, thumb.getWidth());
        assertEquals(9, thumb.getHeight());
        // The network's native ad gets no fill, so the slot falls back to the in-house card.
        TextView adTitle = page.findViewById(R.id.du_cardView).findViewById(R.id.tv_nativead_title);
        assertEquals(page.getString(R.string.durec_record_result_ad_inner_title), adTitle.getText().toString());

        // The first share slot is the app found above; tapping it sends the video there.
        shareRow.getChildAt(0).performClick();
        // The share intent is started through the application, so it is read from the
        // application's shadow.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(sharer, sent.getComponent());
        // The page is expected to finish once it has handed the video to the sharing app.
        assertTrue(page.isFinishing());
    }

    /** On Wi-Fi the network's native ad is asked first; it answers no fill, so the subscribe card comes. */
    @Test
    public void onWifiFallsBackToTheSubscribeCard() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected Wi-Fi network as the active one; the page's ad choice depends on this.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DuVideoEditResultActivity page = open(VideoTestFiles.writeMp4(new File(VideoTestFiles.mountRecordings(), "VideoEdit"), "wifi.mp4"));
        TextView adDesc = page.findViewById(R.id.du_cardView).findViewById(R.id.tv_nativead_desc);
        assertEquals(page.getString(R.string.durec_subscribe_durecorder_on_ytb), adDesc.getText().toString());
    }

    /** The page as MergeActivity opens it when the merged file is saved. */
    private static DuVideoEditResultActivity open(File video) {
        // MediaMetadataRetriever has no real extractor here: the shadow answers for this file.
        DataSource source = DataSource.toDataSource(video.getPath());
        // Keyed by the file's path, so the page's retriever finds this duration when it opens the
        // same path.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        // Registers a 16x9 frame at time 0 as the thumbnail source.
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        // start needs an activity to launch from, and its started intent is then read back from
        // that activity's shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        DuVideoEditResultActivity.start(caller, video.getPath(), false);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // The intent that start produced is the one used to build the page, so the page reads
        // exactly the extras start wrote.
        return Robolectric.buildActivity(DuVideoEditResultActivity.class, intent).setup().get();
    }
}
