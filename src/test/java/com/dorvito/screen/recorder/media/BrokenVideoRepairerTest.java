/*
 * Tests BrokenVideoRepairer on hand-built and resource-based truncated MP4 files and reads the
 * output with a small box parser. Each test writes a broken file, then repair() registers the
 * given MediaFormats as tracks of a one-byte earlier recording through the extractor shadow. It
 * then configures and starts the repairer and waits up to ten seconds on a latch that either
 * callback releases. box and child walk nested boxes by their size headers and return payload
 * slices, so callers can read fields at fixed offsets. The assertions check stsz sample counts and
 * sizes, stco offsets, stss sync samples and the avcC entry against what was written.
 */
package com.dorvito.screen.recorder.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.mp4repair.Mp4Repairer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * A recording cut off before its moov was written (ftyp and an mdat of its samples) gets a sample
 * table again; the track formats come from an earlier recording of the same size.
 */
@RunWith(RobolectricTestRunner.class)
public class BrokenVideoRepairerTest {
    /**
     * Raw NAL units without a start code; withStartCode adds one when they go into csd, and the
     * stsd check searches for these raw bytes.
     */
    private static final byte[] SPS = {0x67, 0x42, 0x00, 0x1e, (byte) 0x95, (byte) 0xa0, 0x50, 0x7c};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    @Test
    public void rebuildsTheSampleTableOfARecordingWithoutMoov() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File broken = new File(dir, "20240101_120000.mp4");
        File repaired = new File(dir, "Repaired_20240101_120000.mp4");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // A 24-byte ftyp: four bytes of size, "ftyp" with the "isom" brand, the version 0x200,
        // then two four-byte compatible brands.
        out.writeInt(24);
        out.writeBytes("ftypisom");
        out.writeInt(0x200);
        out.writeBytes("isomavc1");
        out.writeInt(0); // the muxer never came back to write the mdat size
        out.writeBytes("mdat");
        // Three samples, each a four-byte length followed by that many bytes, the first of which
        // is the type byte.
        int[] types = {0x65, 0x41, 0x41};
        int[] lengths = {20, 16, 16};
        for (int i = 0; i < 3; i++) {
            out.writeInt(lengths[i]);
            out.writeByte(types[i]);
            // The length minus one zero bytes fill the rest of each sample, so the samples take
            // 24, 20 and 20 bytes of the file.
            out.write(new byte[lengths[i] - 1]);
        }
        Files.write(broken.toPath(), file.toByteArray());

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 480);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(SPS)));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(PPS)));

        // A sample rate and channel count of 0 and only a video format, so this repair has video
        // alone.
        byte[] mp4 = repair(broken, repaired, 0, 0, format);
        ByteBuffer stbl = box(mp4, "moov", "trak", "mdia", "minf", "stbl");
        assertNotNull(stbl);
        ByteBuffer stsz = child(stbl, "stsz");
        // The stsz payload holds four bytes of version and flags, then the default size at 4, the
        // sample count at 8 and the entries from 12.
        assertEquals(3, stsz.getInt(8));
        ByteBuffer stco = child(stbl, "stco");
        // The stco payload holds four bytes of version and flags, the entry count at 4 and the
        // offsets from 8.
        assertEquals(3, stco.getInt(4));
        for (int i = 0; i < 3; i++) {
            int size = stsz.getInt(12 + 4 * i);
            int offset = stco.getInt(8 + 4 * i);
            // Each size counts the four-byte prefix too: 20 + 4 = 24 for the first sample and 16 +
            // 4 = 20 for the others.
            assertEquals(lengths[i] + 4, size);
            // The chunk offset points at the prefix itself, and the byte after the prefix is the
            // type that was written.
            assertEquals(lengths[i], ByteBuffer.wrap(mp4, offset, 4).getInt()); // the sample's own length prefix
            assertEquals(types[i], mp4[offset + 4]);
        }
        ByteBuffer stss = child(stbl, "stss");
        // The stss entry count is at 4, and the first entry at 8 is the one-based sample number 1.
        assertEquals(1, stss.getInt(4));
        assertEquals(1, stss.getInt(8)); // only the IDR frame is a sync sample
        // The stsd payload is decoded as Latin-1 text, so avcC and the raw SPS and PPS bytes can
        // be found as substrings.
        String stsd = new String(bytes(child(stbl, "stsd")), "ISO-8859-1");
        assertTrue(stsd.contains("avcC"));
        assertTrue(stsd.contains(new String(SPS, "ISO-8859-1")) && stsd.contains(new String(PPS, "ISO-8859-1")));
    }

    /** An earlier recording without sound still gives its video format to a repair that asks for sound. */
    @Test
    public void aSilentEarlierRecordingStillGivesItsVideoFormat() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File broken = new File(dir, "20240101_150000.mp4");
        // 44 bytes = 16 of ftyp + 8 of mdat header + a 4-byte length of 16 + 1 type byte + 15 zero
        // bytes that allocate leaves in place.
        ByteBuffer file = ByteBuffer.allocate(44).putInt(16).put("ftypisom".getBytes("ISO-8859-1")).putInt(0x200);
        file.putInt(0).put("mdat".getBytes("ISO-8859-1")).putInt(16).put((byte) 0x65); // one IDR frame
        Files.write(broken.toPath(), file.array());
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 480);
        video.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(SPS)));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(PPS)));

        // Audio is requested at 44100 Hz mono but only a video format is registered; the repair
        // must still succeed and write avcC.
        byte[] mp4 = repair(broken, new File(dir, "Repaired_20240101_150000.mp4"), 44100, 1, video);
        assertTrue(new String(mp4, "ISO-8859-1").contains("avcC"));
    }

    /** A recording whose mdat has its size, followed by an empty free box: every sample comes back. */
    @Test
    public void readsTheWholeMdatWhenABoxFollowsIt() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(24);
        out.writeBytes("ftypisom");
        out.writeInt(0x200);
        out.writeBytes("isomavc1");
        // 8 bytes of header + 3 samples of (4 + 20) bytes = 80, so the mdat ends exactly where the
        // free box begins.
        out.writeInt(8 + 3 * 24);
        out.writeBytes("mdat");
        for (int i = 0; i < 3; i++) {
            out.writeInt(20);
            out.writeByte(i == 0 ? 0x65 : 0x41);
            out.write(new byte[19]);
        }
        // An empty 8-byte free box closes the file; the stsz count of 3 below shows it was not
        // read as a sample.
        out.writeInt(8);
        out.writeBytes("free");
        File broken = new File(dir, "20240101_150000.mp4");
        Files.write(broken.toPath(), file.toByteArray());
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 480);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(SPS)));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(PPS)));

        byte[] mp4 = repair(broken, new File(dir, "Repaired_20240101_150000.mp4"), 0, 0, format);
        assertEquals(3, child(box(mp4, "moov", "trak", "mdia", "minf", "stbl"), "stsz").getInt(8));
    }

    /** A recording cut off where its moov began gets every audio frame back. */
    @Test
    public void findsEveryAacFrameOfARecordingWithoutMoov() throws Exception {
        byte[] source = getClass().getResourceAsStream("broken_aac.mp4").readAllBytes();
        // Shift 0: the frame offsets in the CSV already match this file as it is.
        assertEveryAacFrameRepaired("20240101_130000", source, 0);
    }

    /**
     * The same recording with an empty free box (8 bytes, as muxers write it) between ftyp and an
     * mdat whose size was never written: the empty box ends where it begins.
     */
    @Test
    public void anEmptyFreeBoxBeforeMdatIsSkipped() throws Exception {
        byte[] source = getClass().getResourceAsStream("broken_aac.mp4").readAllBytes();
        // Eight extra bytes make room for the inserted free box.
        ByteBuffer file = ByteBuffer.allocate(source.length + 8);
        // The first 32 source bytes are kept and the free box follows; then four zero bytes
        // replace source bytes 32 to 35 and the rest is copied from 36 on, so every byte from 32
        // onwards moves 8 later, which is the shift passed.
        file.put(source, 0, 32).putInt(8).put("free".getBytes("ISO-8859-1"));
        file.putInt(0).put(source, 36, source.length - 36); // mdat size 0: runs to the end of the file
        assertEveryAacFrameRepaired("20240101_140000", file.array(), 8);
    }

    /**
     * A recording with AAC frames of many sizes (made with ffmpeg: 1 s of 44.1 kHz mono AAC at 48
     * kbit/s beside a 5 fps H.264 track, cut off where its moov began; the frames' sizes and
     * offsets as ffprobe listed them from the whole file, moved by shift) gets every audio frame back.
     */
    private void assertEveryAacFrameRepaired(String name, byte[] source, int shift) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File broken = new File(dir, name + ".mp4");
        Files.write(broken.toPath(), source);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 480);
        video.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(SPS)));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(PPS)));
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08, 0x56, (byte) 0xe5, 0x00}));

        byte[] mp4 = repair(broken, new File(dir, "Repaired_" + name + ".mp4"), 44100, 1, video, audio);
        // Picks the track whose sample entry is mp4a, so the audio table is checked whatever order
        // the tracks were written in.
        ByteBuffer stbl = sampleTable(mp4, "mp4a");
        ByteBuffer stsz = child(stbl, "stsz");
        ByteBuffer stco = child(stbl, "stco");
        // Each CSV line holds "size,offset" for one audio frame, in sample order.
        List<String> frames = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("broken_aac_frames.csv"))).lines().collect(Collectors.toList());
        assertEquals(frames.size(), stsz.getInt(8));
        for (int i = 0; i < frames.size(); i++) {
            String[] frame = frames.get(i).split(",");
            int size = Integer.parseInt(frame[0]);
            int offset = Integer.parseInt(frame[1]) + shift;
            int at = stco.getInt(8 + 4 * i);
            assertEquals(size, stsz.getInt(12 + 4 * i));
            // Compares the repaired bytes at each chunk offset with the source bytes at the listed
            // offset, so every frame must come back whole and in place.
            assertArrayEquals(Arrays.copyOfRange(source, offset, offset + size), Arrays.copyOfRange(mp4, at, at + size));
        }
    }

    /**
     * Repairs broken into repaired with BrokenVideoRepairer, which takes the formats from an
     * earlier recording, and reads the repaired file.
     */
    private static byte[] repair(File broken, File repaired, int sampleRate, int channelCount, MediaFormat... formats)
            throws Exception {
        File earlier = new File(broken.getParentFile(), "20231231_100000.mp4");
        // The file just has to exist on disk; its tracks are answered by the extractor shadow
        // keyed to its path.
        Files.write(earlier.toPath(), new byte[]{0});
        for (MediaFormat format : formats) {
            // One track is registered per format, in the order given.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(earlier.getPath()), format, new byte[0]);
        }

        BrokenVideoRepairer repairer = new BrokenVideoRepairer(RuntimeEnvironment.getApplication());
        BrokenVideoRepairer.RepairParams params = new BrokenVideoRepairer.RepairParams();
        // The 320x480 matches the size of the registered video formats.
        params.set(320, 480, 25, sampleRate, channelCount);
        repairer.setRepairParams(params);
        repairer.addReferenceFiles(Arrays.asList(earlier));
        repairer.setInputPath(broken.getPath());
        repairer.setOutputPath(repaired.getPath());
        // Single-element arrays let the anonymous callback hand results to the test thread; the
        // latch's countDown and await make those writes visible after await returns.
        final String[] result = {null};
        final Exception[] error = {null};
        final CountDownLatch done = new CountDownLatch(1);
        repairer.setListener(new Mp4Repairer.RepairCallback() {
            @Override
            public void onProgress(Mp4Repairer processor, int progress) {
            }

            @Override
            public void onError(Mp4Repairer processor, Exception e) {
                error[0] = e;
                done.countDown();
            }

            @Override
            public void onRepaired(Mp4Repairer processor, String path) {
                result[0] = path;
                done.countDown();
            }
        });
        repairer.start();
        // Fails after ten seconds instead of hanging when neither callback runs.
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertNull(error[0]);
        assertEquals(repaired.getPath(), result[0]);
        return Files.readAllBytes(repaired.toPath());
    }

    /** The sample table of the file's track whose sample entry is of this type. */
    private static ByteBuffer sampleTable(byte[] file, String entry) throws IOException {
        ByteBuffer trak;
        // child with an index returns the i-th trak, so the loop visits each track until null;
        // moov is parsed again on every pass.
        for (int i = 0; (trak = child(box(file, "moov"), "trak", i)) != null; i++) {
            ByteBuffer stbl = child(child(child(trak, "mdia"), "minf"), "stbl");
            // Returns the first track whose stsd text contains the entry type; with no match the
            // result is null, and a caller's child call on it throws.
            if (new String(bytes(child(stbl, "stsd")), "ISO-8859-1").contains(entry)) {
                return stbl;
            }
        }
        return null;
    }

    private static byte[] withStartCode(byte[] nal) {
        byte[] out = new byte[nal.length + 4];
        // The array starts zeroed, so setting byte 3 gives the 00 00 00 01 start code before the
        // copied NAL.
        out[3] = 1;
        System.arraycopy(nal, 0, out, 4, nal.length);
        return out;
    }

    /** The payload of the box at this path of nested box types, from the file's top level. */
    private static ByteBuffer box(byte[] file, String... path) throws IOException {
        // The whole file is the top level the first path element is looked up in.
        ByteBuffer level = ByteBuffer.wrap(file);
        for (String type : path) {
            level = child(level, type);
            // Stops at the first missing level, so a partial path returns null.
            if (level == null) {
                return null;
            }
        }
        return level;
    }

    private static ByteBuffer child(ByteBuffer parent, String type) throws IOException {
        return child(parent, type, 0);
    }

    /** The payload of the box of this type after skip others of its type. */
    private static ByteBuffer child(ByteBuffer parent, String type, int skip) throws IOException {
        // Works on a duplicate so the parent's position and limit stay as they were; position 0
        // suits slices, which start at 0.
        ByteBuffer b = parent.duplicate();
        b.position(0);
        while (b.remaining() >= 8) {
            int start = b.position();
            // The size is read as unsigned 32 bits so that values above 2^31 do not turn negative.
            long size = b.getInt() & 0xffffffffL;
            String name = new String(new byte[]{b.get(), b.get(), b.get(), b.get()}, "ISO-8859-1");
            int header = 8;
            // A size of 1 means a 64-bit size follows the type, which makes the header 16 bytes
            // long.
            if (size == 1) {
                size = b.getLong();
                header = 16;
            } else if (size == 0) {
                size = b.limit() - start;
            }
            // The && short-circuit makes skip count down only on boxes of the wanted type, so skip
            // 1 returns the second one.
            if (name.equals(type) && skip-- == 0) {
                b.position(start + header);
                // Limiting to the box's end and slicing from the payload start gives a buffer
                // indexed from 0, which is why callers read counts at fixed offsets such as 4 and
                // 8.
                b.limit((int) (start + size));
                return b.slice();
            }
            // Moves to the next box; an empty 8-byte free box advances exactly past its own
            // header.
            b.position((int) (start + size));
        }
        return null;
    }

    private static byte[] bytes(ByteBuffer b) {
        byte[] out = new byte[b.remaining()];
        // Copies from a duplicate, so b's position does not move.
        b.duplicate().get(out);
        return out;
    }
}
