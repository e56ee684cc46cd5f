/*
 * Tests the music picker the editor uses for background music, against a stub HTTP server shared
 * by the whole class. The server answers the remote config pipe with one online track and also
 * serves that track's bytes. Robolectric's media shadows get track and duration info for the local
 * file and the remote URL, so extraction and preview playback can run. One test previews and picks
 * a local track, then picks and downloads the online one. The other picks an upper-case .MP3
 * through the file-picker row. Both read the choice from the first entry of the result intent's
 * SELECTED_MEDIAS list.
 */
package com.dorvito.screen.recorder.main.picture.picker;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.click;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.layout;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.mountPictures;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.picture.FakeMediaStore;
import com.dorvito.screen.recorder.main.picture.picker.loader.AudioItem;
import com.dorvito.screen.recorder.main.picture.picker.music.OnlineMusicFragment;
import com.dorvito.stubserver.DataPipeEndpoints;
import com.dorvito.stubserver.MusicEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerActivityTest {
    /**
     * One payload serves three purposes: the local file, the served online track, and the expected
     * download. Its 12000 bytes match the size declared in the online list.
     */
    private static final byte[] SONG = new byte[12000];
    private static StubServer server;

    /** Before the Application starts, so that its remote config fetches the online music list from here. */
    @BeforeClass
    public static void serve() throws Exception {
        server = StubServer.start().pointApp();
        DataPipeEndpoints.register(server);
        MusicEndpoints.register(server);
        // One non-zero byte means the byte-for-byte check of the download compares content, not
        // only length.
        SONG[100] = 7;
        // The track's bytes are stored under the same name the link in the config points at.
        server.state.put("music:calm.mp3", SONG);
        // The pipe id differs between product and debug builds, so the key follows
        // DebugConfig.isProductEnv to match the one the app requests. The JSON holds one category
        // with one track, named Calm, whose size equals SONG's length.
        server.state.put("pipe:" + (DebugConfig.isProductEnv ? "5b83ab187eaef59b689b03da" : "5b83afe284aedd5e306e807e"),
                "[{\"cId\":5,\"priority\":1,\"music\":[{\"mId\":7,\"name\":\"Calm\",\"size\":12000,\"link\":\""
                        + server.url() + "/music/calm.mp3\"}]}]");
    }

    @AfterClass
    public static void stop() {
        // Runs once after every test in the class, because the server is started once in serve.
        server.stop();
    }

    /** The editor's background music: a local track is previewed and picked; an online one is downloaded and picked. */
    @Test
    public void picksLocalAndOnlineMusic() throws Exception {
        File song = new File(new File(mountPictures().getParentFile(), "Music"), "walk.mp3");
        // The Music folder beside the mounted one may not exist yet; mkdirs creates it so the
        // write below succeeds.
        song.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(SONG);
        }
        FakeMediaStore.register().add("audio", song, "audio/mpeg", 5000);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        // An audio/mpeg track with no samples is registered for both the local path and the online
        // URL, so the app's extractor finds a track for each source.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()), audio, new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(server.url() + "/music/calm.mp3"), audio, new byte[0]);
        // The player shadow reports a 5000 ms duration with no preparation delay for the local
        // path, which the preview playback uses.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPickerActivity.class);

        // local: play a preview, then add the track
        Activity picker = Robolectric.buildActivity(MusicPickerActivity.class, intent).setup().get();
        RecyclerView local = picker.findViewById(R.id.durec_view_pager).findViewById(R.id.rv_list);
        // The count is 2 with only one track, because the list's last row is the file-picker entry
        // the second test taps.
        waitFor(() -> local.getAdapter().getItemCount() == 2);
        // Laying out the list makes it bind its rows; only then does
        // findViewHolderForAdapterPosition find position 0.
        layout(local);
        View row = local.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("walk.mp3", ((TextView) row.findViewById(R.id.audio_name)).getText().toString());
        row.findViewById(R.id.audio_play).performClick();
        // Previewing must not end the picker, so the wait needs both no result intent yet and the
        // play button showing the pause drawable.
        waitFor(() -> shadowOf(picker).getResultIntent() == null && playing(local));
        row.findViewById(R.id.audio_add).performClick();
        // Adding sets the result and finishes the activity, possibly after posted work, so
        // finishing is polled.
        waitFor(picker::isFinishing);
        assertEquals(song.getPath(), picked(picker).getName());

        // online: the list from the remote config; adding downloads the track into the app's folder
        MusicPickerActivity online = Robolectric.buildActivity(MusicPickerActivity.class, intent).setup().get();
        ((ViewPager) online.findViewById(R.id.durec_view_pager)).setCurrentItem(1);
        // The online page has its own rv_list inside OnlineMusicFragment. Searching that
        // fragment's view avoids the local page's list, which a lookup from the pager would find
        // first.
        RecyclerView list = online.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OnlineMusicFragment).findFirst().get().getView().findViewById(R.id.rv_list);
        // A single row, coming from the one track in the served config.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        View calm = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Calm", ((TextView) calm.findViewById(R.id.audio_name)).getText().toString());
        calm.findViewById(R.id.audio_add).performClick();
        // on mobile data the user confirms the download first
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the download prompt by tapping the dialog button whose text is that resource
        // string.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                online.getString(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow));
        waitFor(online::isFinishing);
        // For an online pick the item's name carries the path of the downloaded copy, not the URL.
        File downloaded = new File(picked(online).getName());
        assertTrue(downloaded.getPath().contains("AudioDownload"));
        // The downloaded file must equal the served bytes exactly, including the marked byte.
        assertArrayEquals(SONG, Files.readAllBytes(downloaded.toPath()));
    }

    /** A track the list doesn't show is picked through the file picker behind the list's last row. */
    @Test
    public void picksAnUpperCaseMp3FromTheFilePicker() throws Exception {
        File song = new File(new File(mountPictures().getParentFile(), "Music"), "LOUD.MP3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), SONG);
        FakeMediaStore.register().add("audio", song, "audio/mpeg", 5000);
        Activity picker = Robolectric.buildActivity(MusicPickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MusicPickerActivity.class)).setup().get();
        RecyclerView local = picker.findViewById(R.id.durec_view_pager).findViewById(R.id.rv_list);
        waitFor(() -> local.getAdapter().getItemCount() == 2);
        layout(local);
        // Position 1 is the last row. Tapping it starts the file picker for a result, which the
        // test answers with RESULT_OK and a file URI to the upper-case .MP3.
        local.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        // The chosen file is accepted despite its upper-case extension, and the picker finishes at
        // once with its path.
        assertTrue(picker.isFinishing());
        assertEquals(song.getPath(), picked(picker).getName());
    }

    /**
     * Lays the list out again first, since the icon changes only when the row is rebound. The row
     * counts as playing when its play button's drawable was created from the pause selector.
     */
    private static boolean playing(RecyclerView local) {
        layout(local);
        View row = local.findViewHolderForAdapterPosition(0).itemView;
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.audio_play)).getDrawable()).getCreatedFromResId()
                == R.drawable.durec_music_select_pause_selector;
    }

    /**
     * Asserts RESULT_OK and returns the first selected item; every test in this class expects
     * exactly one pick.
     */
    private static AudioItem picked(Activity picker) {
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<AudioItem> items = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        return items.get(0);
    }
}
