/*
 * Finds the first top-level moov box of an MP4 file and turns it into at most one video and one
 * audio MediaInfo. parse steps through top-level boxes by absolute file position and reads the
 * whole moov into memory. parseMoov takes the file duration from mvhd and hands each trak to
 * parseTrak. walk descends through mdia, minf and stbl into a Track, and buildTable turns its
 * stts, ctts, stss, stsz, stco/co64 and stsc arrays into per-sample offsets, times and sync flags.
 * Every start clears the previous result, so the getters reflect only the last parse.
 */
package com.dorvito.screen.recorder.media.analyzer;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the moov box of an MP4 file: per track its kind, format and full sample table.
 */
public class MediaAnalyzer {
    /**
     * The first video and first audio track found by the last parse; a later track of the same
     * kind is dropped.
     */
    private MediaInfo video;
    private MediaInfo audio;
    /**
     * Movie duration from mvhd in microseconds, copied into both tracks once moov has been read.
     */
    private long fileDurationUs;
    private boolean debug;
    private String lastError;

    /** With debug on, a parse keeps why it stopped reading a box list early (see getLastError). */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** The malformed box that cut the last parse short, or null. Kept only with debug on. */
    public String getLastError() {
        return lastError;
    }

    /**
     * Records the box type as hex and its start offset. For nested boxes that offset is relative
     * to the parent's body, not the file.
     */
    private void malformed(int type, long start) {
        if (debug) {
            lastError = "bad box " + Integer.toHexString(type) + " at " + start;
        }
    }

    /**
     * Opens the file read-only for one parse and closes it afterwards, also when parsing throws.
     */
    public void start(String path) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            parse(raf.getChannel());
        }
    }

    /**
     * Parses through the descriptor's channel and then restores the channel position it had
     * before, also when parsing throws, so the caller's offset in the file is kept.
     */
    public void start(FileDescriptor fd) throws IOException {
        FileInputStream in = new FileInputStream(fd);
        FileChannel channel = in.getChannel();
        long position = channel.position();
        try {
            parse(channel);
        } finally {
            channel.position(position);
        }
    }

    /** The video track, or null when the file has none. */
    public MediaInfo getMediaInfo() {
        return video;
    }

    public MediaInfo getVideoInfo() {
        return video;
    }

    public MediaInfo getAudioInfo() {
        return audio;
    }

    /**
     * A box header is 8 bytes, or 16 when the 32-bit size is 1 and a 64-bit size follows. Throws
     * IOException when no moov is found before the end of the file.
     */
    private void parse(FileChannel ch) throws IOException {
        video = null;
        audio = null;
        lastError = null;
        long pos = 0;
        long end = ch.size();
        while (pos + 8 <= end) {
            // Reads 16 bytes so that a 64-bit size is available. Near the end of the file read
            // returns fewer bytes.
            ByteBuffer h = read(ch, pos, 16);
            long size = h.getInt() & 0xffffffffL;
            int type = h.getInt();
            int header = 8;
            // Size 1 means the real size is the 64-bit field after the type. Size 0 means the box
            // runs to the end of the file.
            if (size == 1) {
                size = h.getLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            // A size smaller than its own header would not move pos forward, so the walk stops
            // here instead of looping.
            if (size < header) {
                malformed(type, pos);
                break;
            }
            if (type == fourcc("moov")) {
                // The whole moov body is read into one heap buffer and parsed from memory.
                parseMoov(read(ch, pos + header, (int) (size - header)));
                // Set after parseMoov because mvhd can come before or after the trak boxes.
                for (MediaInfo info : new MediaInfo[]{video, audio}) {
                    if (info != null) {
                        info.duration = fileDurationUs;
                    }
                }
                return;
            }
            pos += size;
        }
        throw new IOException("no moov box");
    }

    /**
     * mvhd gives the movie timescale and duration, and each trak is parsed in file order; other
     * children are skipped by their size. A child whose size is below 8 or runs past moov ends the
     * walk.
     */
    private void parseMoov(ByteBuffer moov) {
        while (moov.remaining() >= 8) {
            int start = moov.position();
            int size = moov.getInt();
            int type = moov.getInt();
            if (size < 8 || start + size > moov.limit()) {
                malformed(type, start);
                break;
            }
            ByteBuffer body = slice(moov, start + 8, size - 8);
            if (type == fourcc("mvhd")) {
                // mvhd version 1 has 64-bit creation and modification times, so the timescale sits
                // at offset 20 instead of 12 and the duration is 64-bit. Example: timescale 1000
                // and duration 5000 give 5,000,000 microseconds.
                int version = body.get() & 0xff;
                body.position(version == 1 ? 20 : 12);
                long timescale = body.getInt() & 0xffffffffL;
                long duration = version == 1 ? body.getLong() : body.getInt() & 0xffffffffL;
                fileDurationUs = timescale > 0 ? duration * 1000000L / timescale : 0;
            } else if (type == fourcc("trak")) {
                parseTrak(body);
            }
            // Jumps by the declared size, so a child that was read only partly or not at all still
            // leaves moov at the next sibling.
            moov.position(start + size);
        }
    }

    /** Collects the boxes of one trak that the sample table needs. */
    private static class Track {
        boolean isVideo;
        boolean isAudio;
        String mime;
        long timescale;
        long durationUs;
        int width, height, sampleRate, channels;
        /**
         * Empty arrays stand for absent boxes, so buildTable's loops simply run zero times.
         */
        long[] sttsCount = new long[0], sttsDelta = new long[0];
        long[] cttsCount = new long[0], cttsOffset = new long[0];
        /**
         * Null when the track has no stss, which buildTable treats as every sample being a sync
         * sample.
         */
        int[] stss;
        int[] sizes = new int[0];
        long[] chunkOffsets = new long[0];
        /**
         * stsc first-chunk numbers (1-based) and samples per chunk, as parallel arrays.
         */
        long[] stscFirst = new long[0], stscPerChunk = new long[0];
    }

    /**
     * Keeps only tracks whose hdlr says video or audio; the first track of each kind wins.
     */
    private void parseTrak(ByteBuffer trak) {
        Track t = new Track();
        walk(trak, t);
        if (!t.isVideo && !t.isAudio) {
            return;
        }
        MediaInfo info = new MediaInfo();
        info.mime = t.mime;
        info.samples = buildTable(t);
        if (t.isVideo && video == null) {
            info.videoInfo.width = t.width;
            info.videoInfo.height = t.height;
            info.videoDurationUs = t.durationUs;
            long bytes = 0;
            for (int s : t.sizes) {
                bytes += s;
            }
            // Average bitrate from the summed stsz sizes over the mdhd duration. Example:
            // 1,000,000 bytes over 2,000,000 microseconds give 4,000,000 bits per second.
            info.videoInfo.bitrate = t.durationUs > 0 ? (int) (bytes * 8L * 1000000L / t.durationUs) : 0;
            video = info;
        } else if (t.isAudio && audio == null) {
            info.audio.sampleRate = t.sampleRate;
            info.audio.channelCount = t.channels;
            audio = info;
        }
    }

    /**
     * Container boxes mdia, minf and stbl are walked recursively into the same Track, and leaf
     * boxes fill its fields. Any other box is skipped.
     */
    private void walk(ByteBuffer box, Track t) {
        while (box.remaining() >= 8) {
            int start = box.position();
            int size = box.getInt();
            int type = box.getInt();
            if (size < 8 || start + size > box.limit()) {
                malformed(type, start);
                return;
            }
            ByteBuffer body = slice(box, start + 8, size - 8);
            if (type == fourcc("mdia") || type == fourcc("minf") || type == fourcc("stbl")) {
                walk(body, t);
            } else if (type == fourcc("mdhd")) {
                // Same version layout as mvhd. This timescale, not mvhd's, is the unit of the
                // sample times in stts and ctts.
                int version = body.get() & 0xff;
                body.position(version == 1 ? 20 : 12);
                t.timescale = body.getInt() & 0xffffffffL;
                long duration = version == 1 ? body.getLong() : body.getInt() & 0xffffffffL;
                t.durationUs = t.timescale > 0 ? duration * 1000000L / t.timescale : 0;
            } else if (type == fourcc("hdlr")) {
                // handler_type follows the 4-byte version/flags and the 4-byte pre_defined field.
                body.position(8);
                int handler = body.getInt();
                t.isVideo = handler == fourcc("vide");
                t.isAudio = handler == fourcc("soun");
            } else if (type == fourcc("stsd")) {
                // Skips version/flags and the entry count, then the first entry's size. Only that
                // first sample entry is read.
                body.position(8);
                body.getInt();
                int format = body.getInt();
                if (format == fourcc("avc1") || format == fourcc("hvc1") || format == fourcc("mp4v")) {
                    t.mime = format == fourcc("avc1") ? "video/avc" : format == fourcc("hvc1") ? "video/hevc" : "video/mp4v-es";
                    // Width and height follow the entry's 8-byte header, 8 bytes of reserved and
                    // data reference index, and 16 bytes of pre-defined and reserved fields.
                    body.position(8 + 8 + 24);
                    t.width = body.getShort() & 0xffff;
                    t.height = body.getShort() & 0xffff;
                } else if (format == fourcc("mp4a")) {
                    t.mime = "audio/mp4a-latm";
                    // channelcount is at 32. The 16.16 samplerate is at 40, and its top 16 bits
                    // are read as the integer rate.
                    body.position(8 + 8 + 16);
                    t.channels = body.getShort() & 0xffff;
                    body.position(8 + 8 + 24);
                    t.sampleRate = body.getShort() & 0xffff;
                }
            } else if (type == fourcc("stts")) {
                long[][] e = pairs(body);
                t.sttsCount = e[0];
                t.sttsDelta = e[1];
            } else if (type == fourcc("ctts")) {
                long[][] e = pairs(body);
                t.cttsCount = e[0];
                t.cttsOffset = e[1];
            } else if (type == fourcc("stss")) {
                // stss lists 1-based sample numbers after version/flags and the entry count.
                body.position(4);
                int n = body.getInt();
                t.stss = new int[n];
                for (int i = 0; i < n; i++) {
                    t.stss[i] = body.getInt();
                }
            } else if (type == fourcc("stsz")) {
                body.position(4);
                // A non-zero fixed size means no per-sample table follows, and every sample gets
                // that size.
                int fixed = body.getInt();
                int n = body.getInt();
                t.sizes = new int[n];
                for (int i = 0; i < n; i++) {
                    t.sizes[i] = fixed != 0 ? fixed : body.getInt();
                }
            } else if (type == fourcc("stco") || type == fourcc("co64")) {
                body.position(4);
                int n = body.getInt();
                t.chunkOffsets = new long[n];
                for (int i = 0; i < n; i++) {
                    // co64 stores 64-bit chunk offsets, stco 32-bit unsigned ones.
                    t.chunkOffsets[i] = type == fourcc("co64") ? body.getLong() : body.getInt() & 0xffffffffL;
                }
            } else if (type == fourcc("stsc")) {
                body.position(4);
                int n = body.getInt();
                t.stscFirst = new long[n];
                t.stscPerChunk = new long[n];
                for (int i = 0; i < n; i++) {
                    t.stscFirst[i] = body.getInt() & 0xffffffffL;
                    t.stscPerChunk[i] = body.getInt() & 0xffffffffL;
                    // Skips sample_description_index.
                    body.getInt();
                }
            }
            box.position(start + size);
        }
    }

    /**
     * Builds per-sample arrays in decoding order. n comes from stsz, and the chunk and stts loops
     * stop at n samples. A sample they never reach keeps offset 0 and time 0.
     */
    private static MediaInfo.SampleTable buildTable(Track t) {
        MediaInfo.SampleTable table = new MediaInfo.SampleTable();
        int n = t.sizes.length;
        table.count = n;
        table.sizes = t.sizes;
        table.offsets = new long[n];
        table.timestamps = new long[n];
        table.syncFlags = new int[n];
        // offsets from chunks
        int sample = 0;
        // Samples lie back to back inside a chunk: the first is at the chunk offset, and each next
        // one follows the previous sample's size.
        for (int c = 0; c < t.chunkOffsets.length && sample < n; c++) {
            long perChunk = 1;
            // Takes the last stsc entry whose first chunk is at or below this 1-based chunk
            // number, which relies on ascending entries. Example: entries (1,3) and (3,2) give
            // chunks 1 and 2 three samples each, and chunk 3 onward two. With no entries each
            // chunk holds one sample.
            for (int e = 0; e < t.stscFirst.length; e++) {
                if (t.stscFirst[e] <= c + 1) {
                    perChunk = t.stscPerChunk[e];
                }
            }
            long offset = t.chunkOffsets[c];
            for (int k = 0; k < perChunk && sample < n; k++) {
                table.offsets[sample] = offset;
                offset += t.sizes[sample];
                sample++;
            }
        }
        // times from stts (+ ctts)
        long dts = 0;
        int s = 0;
        int cttsEntry = 0;
        // cttsLeft counts how many more samples use the current ctts offset.
        long cttsLeft = t.cttsCount.length > 0 ? t.cttsCount[0] : 0;
        for (int e = 0; e < t.sttsCount.length && s < n; e++) {
            for (long k = 0; k < t.sttsCount[e] && s < n; k++) {
                // Presentation time is the decode time plus the composition offset; without ctts
                // the two are equal.
                long pts = dts;
                if (cttsEntry < t.cttsCount.length) {
                    pts += t.cttsOffset[cttsEntry];
                    if (--cttsLeft == 0 && ++cttsEntry < t.cttsCount.length) {
                        cttsLeft = t.cttsCount[cttsEntry];
                    }
                }
                // Example: timescale 90000 and pts 3000 give 33,333 microseconds.
                table.timestamps[s] = t.timescale > 0 ? pts * 1000000L / t.timescale : 0;
                dts += t.sttsDelta[e];
                s++;
            }
        }
        List<Long> sync = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // binarySearch needs stss to be ascending. stss holds 1-based numbers, hence i + 1.
            boolean isSync = t.stss == null || Arrays.binarySearch(t.stss, i + 1) >= 0;
            table.syncFlags[i] = isSync ? 1 : 0;
            if (isSync) {
                sync.add(table.timestamps[i]);
            }
        }
        // With reordered frames the decode-order timestamps are not ascending, so sorted copies
        // are kept for lookups by time.
        table.frameSamples = table.timestamps.clone();
        Arrays.sort(table.frameSamples);
        table.syncFrames = new long[sync.size()];
        for (int i = 0; i < sync.size(); i++) {
            table.syncFrames[i] = sync.get(i);
        }
        Arrays.sort(table.syncFrames);
        return table;
    }

    /**
     * Reads an entry count after version/flags, then that many pairs of 32-bit values: the first
     * unsigned, the second signed, so negative ctts offsets keep their sign.
     */
    private static long[][] pairs(ByteBuffer body) {
        body.position(4);
        int n = body.getInt();
        long[] a = new long[n];
        long[] b = new long[n];
        for (int i = 0; i < n; i++) {
            a[i] = body.getInt() & 0xffffffffL;
            b[i] = body.getInt();
        }
        return new long[][]{a, b};
    }

    private static ByteBuffer read(FileChannel ch, long pos, int size) throws IOException {
        // Capped at the bytes left in the file, so a request near the end returns a shorter buffer
        // instead of failing.
        ByteBuffer buf = ByteBuffer.allocate((int) Math.min(size, ch.size() - pos));
        while (buf.hasRemaining()) {
            // Positional reads repeat until the buffer is full; -1 means the file ended early.
            if (ch.read(buf, pos + buf.position()) < 0) {
                throw new EOFException();
            }
        }
        buf.flip();
        return buf;
    }

    /**
     * A view of [offset, offset + size) with its own position 0; buf's position and limit stay
     * untouched.
     */
    private static ByteBuffer slice(ByteBuffer buf, int offset, int size) {
        ByteBuffer d = buf.duplicate();
        d.position(offset);
        d.limit(offset + size);
        return d.slice();
    }

    /**
     * Packs four ASCII characters big-endian, matching a box type read with ByteBuffer's default
     * big-endian getInt.
     */
    private static int fourcc(String s) {
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }
}
