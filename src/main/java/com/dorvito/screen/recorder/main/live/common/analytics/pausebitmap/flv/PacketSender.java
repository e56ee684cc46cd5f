/*
 * Converts encoder output buffers into FLV tag bodies and hands each to the Listener
 * synchronously, on the thread that called a write method. Tracks added from MediaFormat seed the
 * SPS, PPS and AAC config from their csd buffers; codec-config output buffers and in-stream
 * SPS/PPS NAL units update them later. After construction or reset(), the first frame of each
 * track is preceded by a sequence-header tag, and frames that arrive before the needed config are
 * dropped without notice. Chunks come from two BufferPools and go back through recycleVideoFrame
 * and recycleAudioFrame, which, unlike the writers, are not synchronized.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.pausebitmap.flv;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.dorvito.screen.recorder.main.live.common.pausebitmap.BufferPool;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * FLV muxer for live streaming: turns MediaCodec output (H.264 in Annex-B form, raw AAC) into FLV
 * tag bodies. The AVC and AAC sequence headers are built from the track formats or the codec
 * config buffers, and are sent again before the next frame of each track after reset().
 */
public class PacketSender {
    /**
     * For AAC, FLV expects these fixed flags; the real rate and channel count travel in
     * audioConfig.
     */
    private static final int AAC_SOUND_FLAGS = 0xAF; // AAC, 44 kHz, 16 bit, stereo (as FLV asks)

    public interface Listener {
        /**
         * Runs inside the synchronized writers, so the listener holds this object's lock while it
         * handles a tag.
         */
        void onPacket(FlvTag flvTag);
    }

    private final Listener listener;
    private final BufferPool videoPool = new BufferPool(64 * 1024, 4);
    private final BufferPool audioPool = new BufferPool(1024, 8);
    private boolean hasVideoTrack;
    private boolean hasAudioTrack;
    /**
     * SPS and PPS are kept without start codes; whichever was seen last is used.
     */
    private byte[] sps;
    private byte[] pps;
    private byte[] audioConfig;
    private boolean videoHeaderSent;
    private boolean audioHeaderSent;

    public PacketSender(Listener listener) {
        this.listener = listener;
    }

    public synchronized void addVideoTrack(MediaFormat format) {
        hasVideoTrack = true;
        // Each csd buffer is classified by NAL type, so it does not matter which one holds SPS or
        // PPS; a missing key passes null and is skipped.
        readAvcConfig(format.containsKey("csd-0") ? format.getByteBuffer("csd-0") : null);
        readAvcConfig(format.containsKey("csd-1") ? format.getByteBuffer("csd-1") : null);
    }

    public synchronized void addAudioTrack(MediaFormat format) {
        hasAudioTrack = true;
        if (format.containsKey("csd-0")) {
            // Without csd-0, audio frames wait for a codec-config buffer in writeAudioSample.
            audioConfig = toArray(format.getByteBuffer("csd-0"));
        }
    }

    public synchronized boolean isStarted() {
        // Needs both tracks added; the write methods themselves do not check this.
        return hasVideoTrack && hasAudioTrack;
    }

    /**
     * Forgets which sequence headers went out, so the next connection gets them again. Tracks and
     * codec configs are kept, since the encoders keep running.
     */
    public synchronized void reset() {
        videoHeaderSent = false;
        audioHeaderSent = false;
    }

    public synchronized void writeVideoSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Copies the valid range into a fresh array so the codec's buffer is left untouched.
        byte[] bytes = read(data, info);
        // A config buffer only refreshes SPS/PPS and emits no tag.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            readAvcConfig(ByteBuffer.wrap(bytes));
            return;
        }
        // Microseconds become milliseconds by truncation, e.g. 1,234,567 µs gives 1234 ms; the int
        // holds up to 2^31 ms.
        int dts = (int) (info.presentationTimeUs / 1000);
        List<int[]> nals = splitNalUnits(bytes);
        boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        int size = 0;
        List<int[]> frameNals = new ArrayList<>();
        for (int[] nal : nals) {
            // The low five bits of the NAL header byte are the H.264 nal_unit_type: 7 SPS, 8 PPS,
            // 9 access unit delimiter, 5 IDR slice.
            int nalType = bytes[nal[0]] & 0x1F;
            if (nalType == 7) {
                sps = copy(bytes, nal);
            } else if (nalType == 8) {
                pps = copy(bytes, nal);
            } else if (nalType != 9) {
                if (nalType == 5) {
                    // An IDR slice marks a key frame even when the codec flag is missing.
                    keyFrame = true;
                }
                frameNals.add(nal);
                // Each NAL gets a 4-byte length prefix, so NALs of 100 and 20 bytes need 128
                // bytes.
                size += 4 + nal[1];
            }
        }
        // A buffer holding only SPS, PPS or delimiters produces no tag.
        if (frameNals.isEmpty()) {
            return;
        }
        if (!videoHeaderSent) {
            // Until both SPS and PPS are known, frames are dropped and the header stays unsent.
            if (sps == null || pps == null) {
                return;
            }
            sendAvcSequenceHeader(dts);
        }
        int frameType = keyFrame ? FlvTag.FRAME_KEY : FlvTag.FRAME_INTER;
        BufferPool.ByteChunk chunk = videoPool.acquire(5 + size);
        // Key frames give (1 << 4) | 7 = 0x17 and inter frames 0x27, where 7 is the AVC codec id.
        chunk.write((byte) ((frameType << 4) | 7));
        chunk.write((byte) 1); // AVC NALU
        // A composition time offset of 0 makes the tag timestamp the presentation time as well.
        chunk.write((byte) 0);
        chunk.write((byte) 0);
        chunk.write((byte) 0); // composition time
        for (int[] nal : frameNals) {
            writeInt(chunk, nal[1]);
            // Copies straight into the chunk's array at its current length; the 5 + size capacity
            // acquired above is what makes room for every NAL.
            System.arraycopy(bytes, nal[0], chunk.getData(), chunk.getLength(), nal[1]);
            chunk.advance(nal[1]);
        }
        // The chunk now belongs to the listener's side until it comes back through
        // recycleVideoFrame.
        listener.onPacket(new FlvTag(FlvTag.TYPE_VIDEO, frameType, dts, false, chunk));
    }

    public synchronized void writeAudioSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        byte[] bytes = read(data, info);
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Config output is kept as the raw AudioSpecificConfig for the sequence header.
            audioConfig = bytes;
            return;
        }
        int offset = 0;
        // An ADTS header (sync word 0xFFF) is stripped; FLV carries raw AAC frames.
        if (bytes.length > 7 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xF0) == 0xF0) {
            // If protection_absent is 0, a 2-byte CRC follows and the header is 9 bytes; e.g. a
            // second byte of 0xF1 means 7.
            offset = (bytes[1] & 0x01) == 0 ? 9 : 7;
        }
        // An empty sample, or one holding only the ADTS header, is skipped.
        if (bytes.length <= offset) {
            return;
        }
        int dts = (int) (info.presentationTimeUs / 1000);
        if (!audioHeaderSent) {
            if (audioConfig == null) {
                return;
            }
            // AAC packet type 0 carries the AudioSpecificConfig; packet type 1 below carries raw
            // frames.
            sendAudioPacket(0, audioConfig, 0, audioConfig.length, dts, true);
            audioHeaderSent = true;
        }
        sendAudioPacket(1, bytes, offset, bytes.length - offset, dts, false);
    }

    public void recycleVideoFrame(BufferPool.ByteChunk frame) {
        videoPool.release(frame);
    }

    public void recycleAudioFrame(BufferPool.ByteChunk frame) {
        audioPool.release(frame);
    }

    private void sendAvcSequenceHeader(int dts) {
        // 16 bytes cover the fixed fields: 5 tag header, 6 record bytes, 2 SPS length, 1 PPS
        // count, 2 PPS length.
        BufferPool.ByteChunk chunk = videoPool.acquire(16 + sps.length + pps.length);
        chunk.write((byte) 0x17);
        chunk.write((byte) 0); // AVC sequence header
        chunk.write((byte) 0);
        chunk.write((byte) 0);
        chunk.write((byte) 0);
        // AVCDecoderConfigurationRecord
        chunk.write((byte) 1);
        // Profile, compatibility and level are copied from SPS bytes 1 to 3, just after the NAL
        // header byte; a shorter SPS writes 0.
        chunk.write(sps.length > 1 ? sps[1] : 0);
        chunk.write(sps.length > 2 ? sps[2] : 0);
        chunk.write(sps.length > 3 ? sps[3] : 0);
        // Length size minus one is 3, matching the 4-byte prefixes writeVideoSample writes.
        chunk.write((byte) 0xFF); // 4-byte NALU lengths
        chunk.write((byte) 0xE1); // one SPS
        chunk.write((byte) (sps.length >> 8));
        chunk.write((byte) sps.length);
        System.arraycopy(sps, 0, chunk.getData(), chunk.getLength(), sps.length);
        chunk.advance(sps.length);
        chunk.write((byte) 1); // one PPS
        chunk.write((byte) (pps.length >> 8));
        chunk.write((byte) pps.length);
        System.arraycopy(pps, 0, chunk.getData(), chunk.getLength(), pps.length);
        chunk.advance(pps.length);
        // Set before the listener runs, so a frame written from the callback does not send a
        // second header.
        videoHeaderSent = true;
        listener.onPacket(new FlvTag(FlvTag.TYPE_VIDEO, FlvTag.FRAME_KEY, dts, true, chunk));
    }

    private void sendAudioPacket(int packetType, byte[] src, int offset, int length, int dts, boolean header) {
        BufferPool.ByteChunk chunk = audioPool.acquire(2 + length);
        chunk.write((byte) AAC_SOUND_FLAGS);
        chunk.write((byte) packetType);
        System.arraycopy(src, offset, chunk.getData(), chunk.getLength(), length);
        chunk.advance(length);
        listener.onPacket(new FlvTag(FlvTag.TYPE_AUDIO, 0, dts, header, chunk));
    }

    /**
     * NAL types other than SPS and PPS are ignored here.
     */
    private void readAvcConfig(ByteBuffer buffer) {
        if (buffer == null) {
            return;
        }
        byte[] bytes = toArray(buffer);
        for (int[] nal : splitNalUnits(bytes)) {
            int nalType = bytes[nal[0]] & 0x1F;
            if (nalType == 7) {
                sps = copy(bytes, nal);
            } else if (nalType == 8) {
                pps = copy(bytes, nal);
            }
        }
    }

    /**
     * Finds the NAL units of an Annex-B buffer as {offset, length} pairs; a buffer without start
     * codes is taken as one NAL unit.
     */
    private static List<int[]> splitNalUnits(byte[] b) {
        List<int[]> nals = new ArrayList<>();
        int start = -1;
        int i = 0;
        while (i + 2 < b.length) {
            // Both 3- and 4-byte start codes match, because a 4-byte code ends in the same 00 00
            // 01.
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                if (start >= 0) {
                    int end = i;
                    // Trailing zeros belong to the next 4-byte start code, e.g. 00 00 00 01 67 AA
                    // 00 00 01 68 BB gives {4,2} and {9,2}.
                    while (end > start && b[end - 1] == 0) {
                        end--;
                    }
                    nals.add(new int[]{start, end - start});
                }
                i += 3;
                start = i;
            } else {
                i++;
            }
        }
        // With no start code at all, the whole buffer becomes one NAL from offset 0.
        if (start < 0) {
            start = 0;
        }
        // A start code at the very end adds no empty NAL.
        if (start < b.length) {
            nals.add(new int[]{start, b.length - start});
        }
        return nals;
    }

    private static byte[] read(ByteBuffer data, MediaCodec.BufferInfo info) {
        // duplicate() leaves the codec buffer's position and limit untouched.
        ByteBuffer src = data.duplicate();
        src.position(info.offset);
        src.limit(info.offset + info.size);
        byte[] bytes = new byte[info.size];
        src.get(bytes);
        return bytes;
    }

    private static byte[] toArray(ByteBuffer buffer) {
        ByteBuffer src = buffer.duplicate();
        // Reads from position 0 up to the limit, whatever the current position is.
        src.rewind();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        return bytes;
    }

    private static byte[] copy(byte[] src, int[] nal) {
        byte[] out = new byte[nal[1]];
        System.arraycopy(src, nal[0], out, 0, nal[1]);
        return out;
    }

    private static void writeInt(BufferPool.ByteChunk chunk, int v) {
        // Big-endian, as FLV NAL length prefixes are.
        chunk.write((byte) (v >>> 24));
        chunk.write((byte) (v >>> 16));
        chunk.write((byte) (v >>> 8));
        chunk.write((byte) v);
    }
}
