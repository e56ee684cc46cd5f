/*
 * Supports two layouts. In one, the caller writes ftyp, an optional free box, writeMdatHeader, the
 * samples, beginMoov to patch the mdat size, and finally writeMoov with offsets relative to the
 * recorded data start. In the other, no mdat header is written: writeMoov sizes the moov itself so
 * that a 64-bit mdat can follow it, and copyMdat then appends that mdat from a reader. The moov is
 * assembled in memory from nested Out buffers, and every sample sits in its own chunk, so chunk
 * offsets are sample offsets. The fields carry the mdat position between these calls.
 */
package com.dorvito.screen.recorder.media.muxer.mp4;

import com.dorvito.screen.recorder.media.mp4repair.util.RandomFileReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Writes the boxes of an MP4 file around sample data: ftyp, free, the mdat header and a moov built
 * from the tracks' sample tables (one sample per chunk).
 */
public class Mp4FileWriter extends RandomAccessFile {

    /**
     * A track's format and sample table. Sample positions are relative to the start of the mdat
     * data, 32-bit in getPtsOffsets or 64-bit in getSampleTimes; getSampleRuns gives (count,
     * delta) runs in the track's timescale; getSyncSamples holds 1-based sample numbers.
     */
    public interface TrackSource {
        int getTrackId();

        boolean isAudio();

        int getWidth();

        int getHeight();

        int getSampleRate();

        int getChannelCount();

        /** The track's duration in microseconds. */
        long getTimestamp(long baseTimestamp);

        long getFirstTimestamp();

        byte[] getCodecData();

        int getCodecDataSize();

        int getTimescale();

        String getMime();

        boolean hasSyncSamples();

        List<Integer> getSampleSizes();

        List<Integer> getPtsOffsets();

        List<Long> getSampleTimes();

        List<Integer> getSyncSamples();

        List<int[]> getSampleRuns();

        List<int[]> getEmptyRuns();
    }

    /** Told while copyMdat runs. */
    public interface ProgressCallback {
        void onProgress(int percent);

        boolean isCancelled();
    }

    /**
     * Ticks per second for the mvhd and tkhd durations, so those durations are in milliseconds.
     */
    private static final int MOVIE_TIMESCALE = 1000;
    /**
     * -1 means no mdat header was written; beginMoov then does nothing and writeMoov computes its
     * own base.
     */
    private long mdatHeaderPosition = -1;
    private boolean mdatLargeSize;
    /**
     * First byte after the mdat header; it is added to every relative sample position in the chunk
     * offset table.
     */
    private long mdatDataStart = -1;

    public Mp4FileWriter(String path, String mode) throws FileNotFoundException {
        super(path, mode);
    }

    public void writeFileType() throws IOException {
        byte[] brands = "isomiso2avc1mp41".getBytes(StandardCharsets.US_ASCII);
        // 8 + 8 + 16 = 32 bytes: the box header, the major brand with its minor version, and four
        // 4-character compatible brands.
        writeInt(8 + 8 + brands.length);
        writeBytes("ftyp");
        writeBytes("isom");
        writeInt(512);
        write(brands);
    }

    /** A 'free' box of size bytes (at least 8). */
    public void writeFreeBox(int size) throws IOException {
        writeInt(size);
        writeBytes("free");
        // The size includes the 8-byte header, so the zero body is size - 8 bytes; a size below 8
        // makes the array length negative and throws.
        write(new byte[size - 8]);
    }

    /**
     * The mdat header at the current position; its size is set by beginMoov. interleaved
     * selects the 8-byte header, else the 16-byte one with a 64-bit size.
     */
    public void writeMdatHeader(boolean interleaved) throws IOException {
        mdatHeaderPosition = getFilePointer();
        // The interleaved case uses the 8-byte header, whose 32-bit size is patched later.
        // Otherwise a size field of 1 tells readers that a 64-bit size follows the type.
        mdatLargeSize = !interleaved;
        if (mdatLargeSize) {
            writeInt(1);
            writeBytes("mdat");
            writeLong(0);
        } else {
            writeInt(0);
            writeBytes("mdat");
        }
        mdatDataStart = getFilePointer();
    }

    /** Ends the mdat at the current position: its header gets the size. */
    public void beginMoov() throws IOException {
        if (mdatHeaderPosition < 0) {
            return;
        }
        long end = getFilePointer();
        // The size counts from the header start, so it includes the 8 or 16 header bytes; for
        // example, a 16-byte header plus 1000 data bytes gives 1016.
        long size = end - mdatHeaderPosition;
        seek(mdatHeaderPosition);
        if (mdatLargeSize) {
            // The 64-bit size sits after the 32-bit value 1 and the type, 8 bytes into the header.
            seek(mdatHeaderPosition + 8);
            writeLong(size);
        } else {
            writeInt((int) size);
        }
        // Returns to the end so the moov is written after the mdat.
        seek(end);
    }

    /**
     * Writes the moov. Without an mdat header written before, the samples are placed in a 64-bit
     * mdat right after the moov (copyMdat).
     */
    public void writeMoov(List<? extends TrackSource> tracks, Map<String, String> metadata) throws IOException {
        long base = mdatDataStart;
        if (base < 0) {
            // The extra 16 bytes are the 64-bit mdat header that copyMdat writes right after the
            // moov, so the sample data starts at the moov start plus the moov size plus 16.
            long start = getFilePointer() + 16;
            int size = buildMoov(tracks, metadata, 0).length;
            base = start + size;
            int next;
            // The moov's size depends on base: chunk offsets switch from 4-byte stco entries to
            // 8-byte co64 entries once base plus the largest offset passes 0xffffffff. The moov is
            // therefore rebuilt with the new base until its size stops changing. For example, a
            // 5000-byte first build gives base = start + 5000; if that pushes offsets past 32
            // bits, the moov grows and base is recomputed.
            while ((next = buildMoov(tracks, metadata, base).length) != size) {
                size = next;
                base = start + size;
            }
        }
        // When an mdat header was written earlier, base is its data start and the moov is built
        // only once.
        write(buildMoov(tracks, metadata, base));
    }

    /**
     * Copies the sample data from source's position to its end into a new mdat at the current
     * position.
     */
    public void copyMdat(RandomFileReader source, boolean interleaved, ProgressCallback callback) throws IOException {
        // Only the bytes from the reader's current position to its end are copied.
        long total = source.getLength() - source.getPosition();
        writeInt(1);
        writeBytes("mdat");
        // The size is fixed before copying, from the byte count plus the 16-byte header.
        writeLong(16 + total);
        byte[] buffer = new byte[256 * 1024];
        long copied = 0;
        int lastPercent = -1;
        while (copied < total) {
            // Cancellation is checked before each read and surfaces as an IOException, with part
            // of the mdat already written.
            if (callback != null && callback.isCancelled()) {
                throw new IOException("cancelled");
            }
            int n = source.read(buffer, 0, (int) Math.min(buffer.length, total - copied));
            if (n <= 0) {
                break;
            }
            write(buffer, 0, n);
            copied += n;
            // Progress is reported only when the whole percent changes, so there are at most 101
            // calls; with total 0 the loop never runs and never divides.
            int percent = (int) (copied * 100 / total);
            if (callback != null && percent != lastPercent) {
                lastPercent = percent;
                callback.onProgress(percent);
            }
        }
    }

    /**
     * Builds the entire moov as bytes from scratch on each call, which writeMoov relies on to
     * measure sizes. The movie duration is the longest track duration in microseconds, and
     * next_track_ID is one past the largest track id.
     */
    private byte[] buildMoov(List<? extends TrackSource> tracks, Map<String, String> metadata, long base) throws IOException {
        long durationUs = 0;
        int nextId = 1;
        for (TrackSource t : tracks) {
            durationUs = Math.max(durationUs, t.getTimestamp(-1));
            nextId = Math.max(nextId, t.getTrackId() + 1);
        }
        Out moov = new Out();
        Out mvhd = new Out();
        // Version, flags, creation time and modification time are all zero.
        mvhd.writeInt(0);
        mvhd.writeInt(0);
        mvhd.writeInt(0);
        mvhd.writeInt(MOVIE_TIMESCALE);
        // Microseconds to the 1000-per-second timescale, e.g. 12,345,678 us gives 12345.
        mvhd.writeInt((int) (durationUs * MOVIE_TIMESCALE / 1000000L));
        // Rate 1.0 in 16.16 fixed point, then volume 1.0 in 8.8 and 10 reserved bytes.
        mvhd.writeInt(0x00010000);
        mvhd.writeShort(0x0100);
        mvhd.write(new byte[10]);
        writeMatrix(mvhd);
        // 24 zero bytes of predefined fields come before next_track_ID.
        mvhd.write(new byte[24]);
        mvhd.writeInt(nextId);
        moov.box("mvhd", mvhd);
        for (TrackSource t : tracks) {
            moov.box("trak", trak(t, base, durationUs));
        }
        if (metadata != null && !metadata.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : metadata.entrySet()) {
                // Metadata is flattened into key=value lines inside a udta child of type durc;
                // keys and values are written as they are.
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            Out udta = new Out();
            Out text = new Out();
            text.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            udta.box("durc", text);
            moov.box("udta", udta);
        }
        Out file = new Out();
        file.box("moov", moov);
        return file.toByteArray();
    }

    private static Out trak(TrackSource t, long base, long movieDurationUs) throws IOException {
        // Track duration in the track's own timescale, e.g. 10,000,000 us at 44100 gives 441000.
        long trackDuration = t.getTimestamp(-1) * t.getTimescale() / 1000000L;
        Out trak = new Out();
        Out tkhd = new Out();
        // Flags 7 mark the track as enabled, in the movie and in the preview.
        tkhd.writeInt(0x00000007);
        tkhd.writeInt(0);
        tkhd.writeInt(0);
        tkhd.writeInt(t.getTrackId());
        tkhd.writeInt(0);
        // The tkhd duration uses the movie duration rather than the track's own, so every track
        // header spans the longest track.
        tkhd.writeInt((int) (movieDurationUs * MOVIE_TIMESCALE / 1000000L));
        tkhd.write(new byte[8]);
        tkhd.writeShort(0);
        tkhd.writeShort(0);
        // Volume 1.0 in 8.8 fixed point for audio, and 0 for video.
        tkhd.writeShort(t.isAudio() ? 0x0100 : 0);
        tkhd.writeShort(0);
        writeMatrix(tkhd);
        // Width and height are 16.16 fixed point, and zero for audio.
        tkhd.writeInt(t.isAudio() ? 0 : t.getWidth() << 16);
        tkhd.writeInt(t.isAudio() ? 0 : t.getHeight() << 16);
        trak.box("tkhd", tkhd);

        Out mdia = new Out();
        Out mdhd = new Out();
        mdhd.writeInt(0);
        mdhd.writeInt(0);
        mdhd.writeInt(0);
        mdhd.writeInt(t.getTimescale());
        mdhd.writeInt((int) trackDuration);
        mdhd.writeShort(0x55c4);
        mdhd.writeShort(0);
        mdia.box("mdhd", mdhd);
        Out hdlr = new Out();
        hdlr.writeInt(0);
        hdlr.writeInt(0);
        hdlr.writeBytes(t.isAudio() ? "soun" : "vide");
        // The handler type is followed by 12 reserved bytes, then a null-terminated handler name.
        hdlr.write(new byte[12]);
        hdlr.write((t.isAudio() ? "SoundHandler" : "VideoHandler").getBytes(StandardCharsets.US_ASCII));
        hdlr.write(0);
        mdia.box("hdlr", hdlr);

        Out minf = new Out();
        Out mhd = new Out();
        // smhd holds version/flags, then balance and a reserved field; vmhd holds flags 1, then
        // graphics mode and opcolor, all zero.
        if (t.isAudio()) {
            mhd.writeInt(0);
            mhd.writeInt(0);
            minf.box("smhd", mhd);
        } else {
            mhd.writeInt(1);
            mhd.write(new byte[8]);
            minf.box("vmhd", mhd);
        }
        Out dinf = new Out();
        Out dref = new Out();
        dref.writeInt(0);
        // One data reference: a url entry with flag 1, meaning the media data is in this same
        // file.
        dref.writeInt(1);
        Out url = new Out();
        url.writeInt(1);
        dref.box("url ", url);
        dinf.box("dref", dref);
        minf.box("dinf", dinf);
        minf.box("stbl", stbl(t, base));
        mdia.box("minf", minf);
        trak.box("mdia", mdia);
        return trak;
    }

    private static Out stbl(TrackSource t, long base) throws IOException {
        Out stbl = new Out();
        Out stsd = new Out();
        stsd.writeInt(0);
        stsd.writeInt(1);
        byte[] codec = t.getCodecData();
        // codecSize is capped at the array's length and is 0 when there is no array.
        int codecSize = Math.min(t.getCodecDataSize(), codec != null ? codec.length : 0);
        if (t.isAudio()) {
            Out mp4a = new Out();
            mp4a.write(new byte[6]);
            // Data reference index 1 points at the single url entry; the following bytes are the
            // reserved fields.
            mp4a.writeShort(1);
            mp4a.write(new byte[8]);
            mp4a.writeShort(t.getChannelCount());
            mp4a.writeShort(16);
            mp4a.writeInt(0);
            // 16-bit samples, then the sample rate in 16.16 fixed point.
            mp4a.writeInt(t.getSampleRate() << 16);
            Out esds = new Out();
            esds.writeInt(0);
            esds.write(0x03);
            // The ES descriptor body is 3 bytes of ES_ID and flags, 17 + codecSize for the decoder
            // config, and 3 for the SL config, giving 23 + codecSize. Each length is a single
            // byte, and a single-byte length stays valid while it is below 128, so codecSize can
            // be at most 104.
            esds.write(23 + codecSize);
            esds.writeShort(t.getTrackId());
            esds.write(0);
            esds.write(0x04);
            // The 13 fixed bytes plus the 2-byte header of the decoder-specific info give 15 +
            // codecSize.
            esds.write(15 + codecSize);
            esds.write(0x40);
            // Stream type audio shifted left by 2 with the reserved bit set. It is followed by a
            // zero 3-byte buffer size and 128000 as both the maximum and the average bitrate.
            esds.write(0x15);
            esds.write(new byte[3]);
            esds.writeInt(128000);
            esds.writeInt(128000);
            esds.write(0x05);
            esds.write(codecSize);
            esds.write(codec, 0, codecSize);
            // SLConfigDescriptor of length 1 with predefined value 2.
            esds.write(0x06);
            esds.write(1);
            esds.write(2);
            mp4a.box("esds", esds);
            stsd.box("mp4a", mp4a);
        } else {
            Out avc1 = new Out();
            avc1.write(new byte[6]);
            avc1.writeShort(1);
            avc1.write(new byte[16]);
            avc1.writeShort(t.getWidth());
            avc1.writeShort(t.getHeight());
            // Resolution of 72 dpi in 16.16 fixed point, a reserved int, frame count 1, an empty
            // 32-byte compressor name, depth 24 and predefined -1.
            avc1.writeInt(0x00480000);
            avc1.writeInt(0x00480000);
            avc1.writeInt(0);
            avc1.writeShort(1);
            avc1.write(new byte[32]);
            avc1.writeShort(0x18);
            avc1.writeShort(-1);
            Out avcC = new Out();
            // The avcC body is the codec data copied byte for byte.
            avcC.write(codec, 0, codecSize);
            avc1.box("avcC", avcC);
            stsd.box("avc1", avc1);
        }
        stbl.box("stsd", stsd);

        Out stts = new Out();
        // Each run is a (sample count, delta) pair written straight into stts.
        List<int[]> runs = t.getSampleRuns();
        stts.writeInt(0);
        stts.writeInt(runs.size());
        for (int[] run : runs) {
            stts.writeInt(run[0]);
            stts.writeInt(run[1]);
        }
        stbl.box("stts", stts);

        // stss is written only for video with sync samples; without it, readers treat every sample
        // as sync.
        if (t.hasSyncSamples() && !t.isAudio()) {
            Out stss = new Out();
            List<Integer> sync = t.getSyncSamples();
            stss.writeInt(0);
            stss.writeInt(sync.size());
            for (int s : sync) {
                stss.writeInt(s);
            }
            stbl.box("stss", stss);
        }

        List<Integer> sizes = t.getSampleSizes();
        Out stsc = new Out();
        stsc.writeInt(0);
        // A single entry: from chunk 1 onward, one sample per chunk with description 1, which is
        // why stco holds one offset per sample.
        stsc.writeInt(1);
        stsc.writeInt(1);
        stsc.writeInt(1);
        stsc.writeInt(1);
        stbl.box("stsc", stsc);

        Out stsz = new Out();
        stsz.writeInt(0);
        // A sample_size of 0 means each sample's size is listed.
        stsz.writeInt(0);
        stsz.writeInt(sizes.size());
        for (int s : sizes) {
            stsz.writeInt(s);
        }
        stbl.box("stsz", stsz);

        List<Integer> small = t.getPtsOffsets();
        List<Long> large = t.getSampleTimes();
        // co64 is chosen when there are no 32-bit positions or the largest final offset passes 32
        // bits. For example, base 0x100 plus a largest relative offset of 0xffffff00 gives
        // 0x100000000, so co64 is used.
        boolean use64 = small.isEmpty() || base + maxOffset(small, large) > 0xffffffffL;
        Out stco = new Out();
        stco.writeInt(0);
        // The entry count comes from the 32-bit list when it has entries, otherwise from the
        // 64-bit list.
        int n = small.isEmpty() ? large.size() : small.size();
        stco.writeInt(n);
        for (int i = 0; i < n; i++) {
            // 32-bit positions are read as unsigned through the mask, so values up to 0xffffffff
            // stay positive.
            long offset = base + (small.isEmpty() ? large.get(i) : (small.get(i) & 0xffffffffL));
            if (use64) {
                stco.writeLong(offset);
            } else {
                stco.writeInt((int) offset);
            }
        }
        stbl.box(use64 ? "co64" : "stco", stco);
        return stbl;
    }

    /**
     * Largest relative position across both lists, with the 32-bit ones treated as unsigned; it is
     * 0 when both lists are empty.
     */
    private static long maxOffset(List<Integer> small, List<Long> large) {
        long max = 0;
        for (int v : small) {
            max = Math.max(max, v & 0xffffffffL);
        }
        for (long v : large) {
            max = Math.max(max, v);
        }
        return max;
    }

    private static void writeMatrix(Out out) throws IOException {
        // Identity matrix with 16.16 entries and a 2.30 final w term.
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int v : matrix) {
            out.writeInt(v);
        }
    }

    /** An in-memory box body. */
    private static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        void box(String type, Out body) throws IOException {
            byte[] data = body.toByteArray();
            // The box size is the body length plus the 8 bytes of size and type.
            writeInt(8 + data.length);
            writeBytes(type);
            write(data);
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
