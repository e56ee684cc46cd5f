/*
 * Writes an animated GIF to a stream, one full-size frame at a time. start writes the header and
 * loop block from the current settings, so the setters must be called first. addFrame scales each
 * bitmap to the set size, builds a palette with buildPalette, maps pixels to indices with
 * mapPixels, and LZW-compresses them with compress, which packs codes into sub-blocks through
 * writeCode, writeByte and flushBlock. finish writes the trailer and closes the stream; cancel
 * closes it at once. All public calls are synchronized, so a cancel from another thread waits for
 * a frame in progress.
 */
package com.dorvito.screen.recorder.main.gif.encoder;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GIF89a encoder: each frame added gets its own 256-colour palette (the most frequent colours of
 * the frame) and is LZW-compressed. Call order: set dimensions, delay, quality and loop count,
 * start, addFrame for each frame, then finish (or cancel).
 */
public class Muxer {
    private int width = 240;
    private int height = 240;
    private int frameDelayMs = 100;
    private int quality = 10;
    private int loopCount = 0;

    /**
     * Null before start, and after finish, cancel or a write failure in start.
     */
    private OutputStream out;
    private boolean cancelled;

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFrameDelay(int delayMs) {
        this.frameDelayMs = delayMs;
    }

    /**
     * 1..20; higher samples more pixels when the palette is built.
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * 0 loops for ever; a negative count writes no loop block (played once).
     */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public synchronized void start(OutputStream stream) {
        // Header: the signature, the logical screen size, then a packed byte of 0 for no global
        // colour table, so every frame carries its own table.
        out = stream;
        cancelled = false;
        try {
            writeString("GIF89a");
            writeShort(width);
            writeShort(height);
            out.write(0); // no global colour table
            out.write(0); // background colour index
            out.write(0); // pixel aspect ratio
            if (loopCount >= 0) {
                // NETSCAPE2.0 application extension: a 3-byte sub-block with id 1 and the 16-bit
                // loop count, then the terminator.
                out.write(0x21);
                out.write(0xff);
                out.write(11);
                writeString("NETSCAPE2.0");
                out.write(3);
                out.write(1);
                writeShort(loopCount);
                out.write(0);
            }
        } catch (IOException e) {
            // A failed header closes and clears the stream silently. The caller then sees addFrame
            // throw "not started", or finish return false.
            closeQuietly();
        }
    }

    public synchronized void addFrame(Bitmap bitmap) throws MuxerException {
        if (cancelled) {
            throw new MuxerException("cancelled");
        }
        if (out == null) {
            throw new MuxerException("not started");
        }
        if (bitmap == null) {
            throw new MuxerException("null frame");
        }
        Bitmap frame = bitmap;
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            // Frames of any other size are scaled to the set dimensions.
            frame = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] pixels = new int[width * height];
        // The stride equals the width, so pixels holds the rows back to back.
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] palette = buildPalette(pixels);
        byte[] indices = mapPixels(pixels, palette);
        try {
            // Graphic control extension: no disposal, delay in 1/100 s.
            out.write(0x21);
            out.write(0xf9);
            out.write(4);
            out.write(0);
            // GIF delays are in hundredths of a second, with a floor of 2 here. For example, 100
            // ms gives 10, 15 ms gives round(1.5) = 2, and 10 ms gives 1, which is raised to 2.
            writeShort(Math.max(2, Math.round(frameDelayMs / 10f)));
            out.write(0);
            out.write(0);
            // Image descriptor with a local 256-entry colour table.
            out.write(0x2c);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            // 0x80 sets the local colour table flag, and 7 gives 2^(7+1) = 256 entries, matching
            // the loop below.
            out.write(0x80 | 7);
            for (int i = 0; i < 256; i++) {
                int c = palette[i];
                out.write((c >> 16) & 0xff);
                out.write((c >> 8) & 0xff);
                out.write(c & 0xff);
            }
            // LZW minimum code size 8, so compress starts with 9-bit codes, clear code 256 and end
            // code 257.
            out.write(8);
            compress(indices);
            // A zero-length sub-block ends the image data.
            out.write(0);
        } catch (IOException e) {
            throw new MuxerException("write failed", e);
        }
    }

    public synchronized void cancel() {
        // Later addFrame calls throw "cancelled" until start is called again.
        cancelled = true;
        closeQuietly();
    }

    public synchronized boolean finish() {
        if (out == null) {
            return false;
        }
        boolean ok = true;
        try {
            // 0x3b is the GIF trailer; the stream is closed whether or not the trailer could be
            // written.
            out.write(0x3b);
            out.flush();
        } catch (IOException e) {
            ok = false;
        }
        closeQuietly();
        return ok;
    }

    private void closeQuietly() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    /**
     * Counts the colours at 5 bits a channel over every step-th pixel, then splits them by median
     * cut into at most 256 boxes; each palette entry is the mean of the pixels in its box.
     */
    private int[] buildPalette(int[] pixels) {
        // Sampling step: quality 10 reads every 11th pixel, 20 or more reads every pixel, and 1
        // reads every 20th.
        int step = Math.max(1, 21 - quality);
        // One slot per 15-bit colour key, 32 levels per channel. The sums keep the full 8-bit
        // values, so palette entries are exact means rather than cell corners.
        final int[] count = new int[32768];
        long[] sumR = new long[32768];
        long[] sumG = new long[32768];
        long[] sumB = new long[32768];
        for (int i = 0; i < pixels.length; i += step) {
            int p = pixels[i];
            int key = key(p);
            count[key]++;
            sumR[key] += (p >> 16) & 0xff;
            sumG[key] += (p >> 8) & 0xff;
            sumB[key] += p & 0xff;
        }
        int used = 0;
        // Boxed so that Arrays.sort can take a comparator over a sub-range.
        Integer[] keys = new Integer[32768];
        for (int i = 0; i < 32768; i++) {
            if (count[i] > 0) {
                keys[used++] = i;
            }
        }
        // Boxes are ranges [from, to) of keys; each split sorts its range on the widest channel.
        List<int[]> boxes = new ArrayList<>();
        boxes.add(new int[]{0, used});
        while (boxes.size() < 256) {
            int best = -1;
            int bestRange = 0;
            int bestShift = 0;
            for (int b = 0; b < boxes.size(); b++) {
                int[] box = boxes.get(b);
                // A box with fewer than two keys cannot be split.
                if (box[1] - box[0] < 2) {
                    continue;
                }
                // Shift 0 reads blue from a key, 5 reads green, and 10 reads red.
                for (int shift = 0; shift <= 10; shift += 5) {
                    int min = 31;
                    int max = 0;
                    for (int i = box[0]; i < box[1]; i++) {
                        int v = (keys[i] >> shift) & 0x1f;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    // Strict comparison, so ties keep the first box and channel found.
                    if (max - min > bestRange) {
                        bestRange = max - min;
                        best = b;
                        bestShift = shift;
                    }
                }
            }
            // Stops early once every box holds a single key, so a frame with few colours gets
            // fewer than 256 boxes.
            if (best < 0) {
                break;
            }
            int[] box = boxes.get(best);
            final int shift = bestShift;
            Arrays.sort(keys, box[0], box[1], (x, y) -> ((x >> shift) & 0x1f) - ((y >> shift) & 0x1f));
            long total = 0;
            for (int i = box[0]; i < box[1]; i++) {
                total += count[keys[i]];
            }
            long half = 0;
            // The cut falls where the running pixel count first reaches half the box total. It
            // stays between box[0]+1 and box[1]-1, so both halves keep at least one key; for
            // example, counts 5,1,1,1 are cut after the first key.
            int cut = box[0] + 1;
            for (int i = box[0]; i < box[1] - 1; i++) {
                half += count[keys[i]];
                cut = i + 1;
                if (half * 2 >= total) {
                    break;
                }
            }
            boxes.set(best, new int[]{box[0], cut});
            boxes.add(new int[]{cut, box[1]});
        }
        int[] palette = new int[256];
        for (int b = 0; b < boxes.size(); b++) {
            int[] box = boxes.get(b);
            long n = 0;
            long r = 0;
            long g = 0;
            long bl = 0;
            for (int i = box[0]; i < box[1]; i++) {
                int k = keys[i];
                n += count[k];
                r += sumR[k];
                g += sumG[k];
                bl += sumB[k];
            }
            // With no sampled colours the only box is empty, and its entry stays 0.
            if (n > 0) {
                palette[b] = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (bl / n);
            }
        }
        // Unused entries repeat entry 0, so the table always has 256 colours.
        for (int b = boxes.size(); b < 256; b++) {
            palette[b] = palette[0];
        }
        return palette;
    }

    private static byte[] mapPixels(int[] pixels, int[] palette) {
        // Caches the chosen index per 15-bit key, so every pixel in a key's cell takes the index
        // found for the first pixel of that cell.
        int[] cache = new int[32768];
        Arrays.fill(cache, -1);
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int key = key(pixels[i]);
            int index = cache[key];
            if (index < 0) {
                index = nearest(pixels[i], palette);
                cache[key] = index;
            }
            indices[i] = (byte) index;
        }
        return indices;
    }

    private static int nearest(int p, int[] palette) {
        int r = (p >> 16) & 0xff;
        int g = (p >> 8) & 0xff;
        int b = p & 0xff;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int c = palette[i];
            int dr = r - ((c >> 16) & 0xff);
            int dg = g - ((c >> 8) & 0xff);
            int db = b - (c & 0xff);
            // Squared RGB distance; ties go to the lower index, since only a strictly smaller
            // distance replaces best.
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    private static int key(int p) {
        // Keeps the top 5 bits of each channel: red in bits 10-14, green in 5-9, blue in 0-4. For
        // example, 0xFF8040 gives 31<<10 | 16<<5 | 8 = 32264.
        return ((p >> 19) & 0x1f) << 10 | ((p >> 11) & 0x1f) << 5 | ((p >> 3) & 0x1f);
    }

    // LZW with 8-bit roots, variable code size up to 12 bits, packed in 255-byte sub-blocks.
    private byte[] block = new byte[255];
    /**
     * block holds bytes waiting for their sub-block, bitBuffer holds bits that are not yet a full
     * byte (low bits first), and bitCount counts those bits; all three are reset at the start of
     * each compress.
     */
    private int blockSize;
    private int bitBuffer;
    private int bitCount;

    private void compress(byte[] indices) throws IOException {
        final int clearCode = 256;
        final int endCode = 257;
        // Keys are prefix code << 8 | next index, and values are the code for that string. Roots
        // 0..255 are implicit, so the table holds only codes from 258 up.
        Map<Integer, Integer> table = new HashMap<>();
        int codeSize = 9;
        int next = 258;
        blockSize = 0;
        bitBuffer = 0;
        bitCount = 0;
        writeCode(clearCode, codeSize);
        // An empty frame still writes code 0 as its only data.
        int prefix = indices.length > 0 ? indices[0] & 0xff : 0;
        for (int i = 1; i < indices.length; i++) {
            int k = indices[i] & 0xff;
            int entry = (prefix << 8) | k;
            Integer code = table.get(entry);
            // Known string: extend it and keep reading.
            if (code != null) {
                prefix = code;
                continue;
            }
            // Unknown string: emit the longest known prefix, then add the new string to the table.
            writeCode(prefix, codeSize);
            if (next < 4096) {
                table.put(entry, next++);
                // The width grows once next passes 2^codeSize. Adding code 512 makes next 513,
                // which is more than 512, so codes go from 9 to 10 bits.
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                // Table full at 4096 codes: a clear code resets both sides to 9-bit codes and an
                // empty table.
                writeCode(clearCode, codeSize);
                table.clear();
                next = 258;
                codeSize = 9;
            }
            // The unmatched index starts the next string.
            prefix = k;
        }
        writeCode(prefix, codeSize);
        // The decoder adds one more entry on reading the last code and may widen before the end.
        if (next >= (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        writeCode(endCode, codeSize);
        // The last partial byte is padded with zero bits.
        if (bitCount > 0) {
            writeByte(bitBuffer & 0xff);
        }
        flushBlock();
    }

    private void writeCode(int code, int size) throws IOException {
        // Packs the least significant bit first. bitCount is under 8 before each call and codes
        // are at most 12 bits, so the buffer never holds more than 19 bits.
        bitBuffer |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xff);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockSize++] = (byte) b;
        // A sub-block holds at most 255 bytes, since its length is a single byte.
        if (blockSize == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (blockSize > 0) {
            // The length byte comes first, then the data.
            out.write(blockSize);
            out.write(block, 0, blockSize);
            blockSize = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        // GIF numbers are little-endian, low byte first.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Only the low byte of each char is written, so ASCII strings come out unchanged.
            out.write((byte) s.charAt(i));
        }
    }
}
