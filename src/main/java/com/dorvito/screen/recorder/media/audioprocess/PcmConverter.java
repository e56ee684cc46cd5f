/*
 * Static helpers for 16-bit little-endian interleaved PCM held in ByteBuffers: buffer filling,
 * channel count conversion, volume scaling and mono-to-stereo expansion. None keeps state between
 * calls.
 */
package com.dorvito.screen.recorder.media.audioprocess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Operations on 16-bit little-endian interleaved PCM in byte buffers.
 */
public class PcmConverter {

    /**
     * Copies from src into dst as far as both allow. When dst is full it is flipped for reading and
     * true is returned.
     */
    public static boolean fill(ByteBuffer src, ByteBuffer dst) {
        // Example: src with 10 bytes left and dst with 4 free copies 4 bytes, fills dst, flips it
        // and returns true, and src keeps 6. A flipped dst needs clearing before it is filled
        // again.
        int n = Math.min(src.remaining(), dst.remaining());
        if (n > 0) {
            ByteBuffer slice = src.duplicate();
            slice.limit(src.position() + n);
            dst.put(slice);
            src.position(src.position() + n);
        }
        if (!dst.hasRemaining()) {
            dst.flip();
            return true;
        }
        return false;
    }

    /**
     * Returns src's remaining samples with toChannels channels: mono is doubled, stereo averaged
     * to mono. With equal counts src itself is returned. src is consumed.
     */
    public static ByteBuffer convertChannels(ByteBuffer src, int fromChannels, int toChannels) {
        // Invalid channel counts also return src unchanged and unconsumed.
        if (fromChannels == toChannels || fromChannels <= 0 || toChannels <= 0) {
            return src;
        }
        ByteBuffer in = src.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Trailing bytes that do not form a whole frame are dropped.
        int frames = in.remaining() / (2 * fromChannels);
        ByteBuffer out = ByteBuffer.allocate(frames * 2 * toChannels).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // Every output channel gets the truncated average of all input channels. Example:
            // stereo (100, 301) gives 200; mono 50 to stereo gives (50, 50).
            int sum = 0;
            for (int c = 0; c < fromChannels; c++) {
                sum += in.getShort();
            }
            short v = (short) (sum / fromChannels);
            for (int c = 0; c < toChannels; c++) {
                out.putShort(v);
            }
        }
        src.position(src.limit());
        out.flip();
        return out;
    }

    /**
     * Writes src[offset, offset + size) to dst at offset, scaled by volume and clipped;
     * bitsPerSample must be 16.
     */
    public static void adjustVolume(ByteBuffer src, ByteBuffer dst, float volume, int offset, int size, int bitsPerSample) {
        if (bitsPerSample != 16) {
            throw new IllegalArgumentException("only 16-bit PCM is supported");
        }
        // Uses absolute indexes, so neither buffer's position moves; an odd last byte is left
        // alone.
        int base = src.position() + offset;
        int dstBase = dst.position() + offset;
        for (int i = 0; i + 1 < size; i += 2) {
            short s = (short) ((src.get(base + i) & 0xff) | (src.get(base + i + 1) << 8));
            // Example: 1000 at volume 0.5 gives 500, and 20000 at volume 2 is clipped to 32767.
            int v = Math.round(s * volume);
            v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            dst.put(dstBase + i, (byte) v);
            dst.put(dstBase + i + 1, (byte) (v >> 8));
        }
    }

    /**
     * Expands the mono samples of src[offset, offset + size) to stereo at dst's position.
     */
    public static void convert(ByteBuffer src, ByteBuffer dst, int offset, int size) {
        // Reads src by absolute index, ignoring its position, and writes each 2-byte sample twice;
        // 4 bytes of mono become 8 of stereo.
        for (int i = offset; i + 1 < offset + size; i += 2) {
            byte lo = src.get(i);
            byte hi = src.get(i + 1);
            dst.put(lo).put(hi).put(lo).put(hi);
        }
        // After the flip, dst reads from index 0 up to the written end.
        dst.flip();
    }
}
