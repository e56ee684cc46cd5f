/*
 * Exercises recording repair at two levels: through HomeActivity's local videos tab, where a
 * truncated file under .recording shows as a corrupted card that a tap repairs into Repaired/, and
 * through VideoRepairer's singleton queue directly. writeBrokenRecording builds a file with an
 * ftyp box and an mdat of unset size. mountWithEarlierRecording registers a complete earlier
 * recording with the extractor shadow, so the repair has track formats to borrow. The queue tests
 * collect listener callbacks in a list and compare the exact order, showing that repairs run one
 * at a time and that a missing file reports an error without blocking the next one.
 */
package com.dorvito.screen.recorder.main.videos.repair;

import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.await;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.mountRecordings;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.writeMp4;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaFormat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** A recording cut off before its moov is listed as corrupted and repaired from its mdat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class VideoRepairerTest {

    /**
     * Both arrays carry a four-byte start code and become csd-0 and csd-1 of the earlier
     * recording's video format, the format the repair borrows.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x05, 0x07, (byte) 0xC4};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    /** ftyp, then an mdat whose size was never written, holding an IDR and a P frame (4-byte lengths). */
    private static File writeBrokenRecording(File dir, String name) throws Exception {
        // On a second call the folder already exists and mkdirs just returns false; the queue
        // tests rely on this when they write several files into the same folder.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A complete 16-byte ftyp box: the size 16, the type, a four-byte brand, then four
            // bytes of version.
            out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
            // A size field of zero means the box runs to the end of the file, which is what a file
            // cut off before its moov looks like.
            out.write(new byte[]{0, 0, 0, 0, 'm', 'd', 'a', 't'});
            // Each length prefix counts exactly the bytes after it (6 here, 5 in the next sample),
            // so a reader stepping from prefix to prefix lands on the end of the file after the
            // second sample.
            out.write(new byte[]{0, 0, 0, 6, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xFF});
            out.write(new byte[]{0, 0, 0, 5, 0x41, (byte) 0x9A, 0x02, 0x04, 0x11});
        }
        return f;
    }

    /** Mounts the recordings folder with an earlier, complete recording of this screen. */
    private static File mountWithEarlierRecording() throws Exception {
        File recordings = mountRecordings();
        // An earlier, complete recording of this screen: the repair borrows its track formats (SPS/PPS,
        // AAC config). Robolectric has no extractor, so its shadow answers for this file.
        DataSource earlier = DataSource.toDataSource(writeMp4(recordings, "earlier.mp4").getPath());
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 480);
        video.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        // The video and audio tracks are both registered on the same path, video first, so one
        // reference file supplies both formats.
        ShadowMediaExtractor.addTrack(earlier, video, new byte[16]);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
        ShadowMediaExtractor.addTrack(earlier, audio, new byte[16]);
        return recordings;
    }

    @Test
    public void brokenRecordingIsRepairedAndListed() throws Exception {
        File recordings = mountWithEarlierRecording();
        // The name is eight digits, an underscore and six digits, the same shape the repaired name
        // is later matched against.
        File broken = writeBrokenRecording(new File(recordings, ".recording"), "20240101_100000.mp4");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("key_tab", "localVideos");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        RecyclerView list = home.findViewById(R.id.durec_local_video_recycle_view);
        // The corrupted card is bound only after the folder scan, so the test waits for its repair
        // button instead of checking right after setup.
        await(() -> home.findViewById(R.id.repair_video_btn) != null);
        assertTrue(((TextView) home.findViewById(R.id.repair_video_name)).getText().toString().startsWith("Corrupted_"));

        // Repair, as a portrait recording.
        home.findViewById(R.id.repair_video_btn).performClick();
        // The latest dialog is the one the repair tap opened; choosing the vertical layout starts
        // the repair.
        ShadowDialog.getLatestDialog().findViewById(R.id.vertical_layout).performClick();
        // Both conditions are needed: the corrupted card must be gone and a Repaired_ card must be
        // showing.
        await(() -> home.findViewById(R.id.repair_video_btn) == null && repairedName(list) != null);

        String name = repairedName(list);
        assertTrue(name, name.matches("Repaired_\\d{8}_\\d{6}"));
        // A successful repair removes the broken source from .recording.
        assertFalse(broken.exists());
        byte[] repaired = Files.readAllBytes(new File(recordings, "Repaired/" + name + ".mp4").toPath());
        // ISO-8859-1 maps every byte to one char, so box types can be searched for as plain
        // substrings of the binary.
        String boxes = new String(repaired, StandardCharsets.ISO_8859_1);
        assertTrue(boxes.contains("moov"));
        assertTrue(boxes.contains("avcC"));
    }

    @Test
    public void queuedRepairsRunOneAfterTheOther() throws Exception {
        File dir = new File(mountWithEarlierRecording(), ".recording");
        List<String> events = new ArrayList<>();
        for (String name : new String[]{"a", "b"}) {
            String path = writeBrokenRecording(dir, "20240101_10000" + name + ".mp4").getPath();
            // getInstance hands back the same repairer on both passes, so the second request joins
            // the first one's queue instead of running beside it.
            VideoRepairer.getInstance(RuntimeEnvironment.getApplication()).repair(path, false,
                    RecordingRepairer.Orientation.Vertical, new VideoRepairer.RepairListener() {
                        public void onStart() { events.add(name + " start"); }
                        public void onProgress(int progress) { }
                        public void onError(Exception e) { events.add(name + " error"); }
                        public void onStop(String outputPath) { events.add(name + " stop"); }
                        public void onCancel() { events.add(name + " cancel"); }
                    });
            // queued while the first one runs, as a second tap does
            await(() -> events.contains(name + " start"));
        }
        // Waiting for either outcome means a failed repair shows up in the assertion's list rather
        // than as a timeout.
        await(() -> events.contains("b stop") || events.contains("b error"));
        // The exact list proves that b started only after a stopped and that neither one errored
        // or was cancelled.
        assertEquals(Arrays.asList("a start", "a stop", "b start", "b stop"), events);
    }

    @Test
    public void repairsTappedAtOnceRunOneAfterTheOtherPastAMissingOne() throws Exception {
        File dir = new File(mountWithEarlierRecording(), ".recording");
        List<String> events = new ArrayList<>();
        // three taps in a row; the middle recording is gone before its turn
        for (String name : new String[]{"a", "gone", "b"}) {
            File file = new File(dir, "20240101_11000" + name + ".mp4");
            // The "gone" path is never written, so that request finds no file when its turn comes.
            String path = name.equals("gone") ? file.getPath() : writeBrokenRecording(dir, file.getName()).getPath();
            // All three requests are made back to back with no waiting, as three quick taps would.
            VideoRepairer.getInstance(RuntimeEnvironment.getApplication()).repair(path, false,
                    RecordingRepairer.Orientation.Vertical, new VideoRepairer.RepairListener() {
                        public void onStart() { events.add(name + " start"); }
                        public void onProgress(int progress) { }
                        public void onError(Exception e) { events.add(name + " error"); }
                        public void onStop(String outputPath) { events.add(name + " stop"); }
                        public void onCancel() { events.add(name + " cancel"); }
                    });
        }
        await(() -> events.contains("b stop") || events.contains("b error"));
        // "gone" reports an error without any start, and b still runs after it, so a failed item
        // neither stalls nor cancels the rest of the queue.
        assertEquals(Arrays.asList("a start", "a stop", "gone error", "b start", "b stop"), events);
    }

    /** The first card's name when it is a repaired recording. */
    private static String repairedName(RecyclerView list) {
        // Only the laid-out children of the RecyclerView are scanned; the first one whose name
        // starts with "Repaired_" wins, and null means no such card is showing yet.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.durec_video_name);
            if (name != null && name.getText().toString().startsWith("Repaired_")) {
                return name.getText().toString();
            }
        }
        return null;
    }
}
