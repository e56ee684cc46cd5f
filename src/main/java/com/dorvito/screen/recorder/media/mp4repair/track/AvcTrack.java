/*
 * Splits a stream of length-prefixed H.264 NAL units into samples and builds an avcC-style decoder
 * configuration from the format's csd-0 and csd-1. acceptsFrame parses a candidate header and
 * stores the NAL length and type in fields. readFrame, which must follow it, skips that stored
 * length and records the sample, marking type 5 units as sync samples. Timestamps come from a
 * constant frame duration, not from the data.
 */
package com.dorvito.screen.recorder.media.mp4repair.track;

import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.mp4repair.util.RandomFileReader;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.MediaFormatUtils;
import com.dorvito.screen.recorder.media.util.NumberUtil;

import java.nio.ByteBuffer;

public class AvcTrack extends BaseTrack
{
    private long       timestamp = 0;
    private int        nalType, nalLength;
    private long       frameDurationUs;
    private long       maxNalSize;

    public AvcTrack(int trackId, MediaFormat format)
    {
        super(trackId, format);

        buildDecoderConfig(format);

        // A missing frame rate falls back to 25, giving 40000 µs per sample; 30 fps gives 33333.
        this.frameDurationUs   = 1000000L / MediaFormatUtils.getInteger(format, MediaFormat.KEY_FRAME_RATE, 25);
        // This is the upper bound for a plausible NAL length; 1280x720 gives 1382400 bytes.
        this.maxNalSize        = getWidth() * getHeight() * 3 / 2;
    }


    @Override
    public long readFrame(RandomFileReader reader, int length)
    {
        // The length argument is ignored; nalLength from the preceding acceptsFrame call decides
        // how far to skip.
        long pos = reader.getPosition();

        // Only a complete skip records a sample; a short skip near the end of the file still
        // advances the reader but adds nothing.
        if (reader.skip(nalLength) == nalLength) {
            addSample(pos, nalLength, timestamp, nalType == 5);
            timestamp += frameDurationUs;
        }

        return reader.getPosition() - pos;
    }

    @Override
    public boolean acceptsFrame(byte[] header)
    {
        // The size and type are kept in fields for the next readFrame call; header[4] is the NAL
        // unit header, and its low 5 bits give the type.
        nalLength = NumberUtil.readInt(header);
        if (nalLength > maxNalSize)
            return false;

        nalType   = header[4] & 0x1F;

        // A zero-length unit is accepted only as type 9.
        if (nalLength == 0 && nalType != 9)
            return false;

        // The stored length includes the 4-byte prefix, so readFrame skips the whole unit.
        nalLength += 4;

        if (nalType > 21)
            return false;

        return (header[0] == 0);
    }

    /*********  Codec Data Support ***********/

    private byte[] decoderConfig;
    private int    decoderConfigSize;

    @Override
    public byte[] getCodecData()
    {
        return decoderConfig;
    }

    @Override
    public int getCodecDataSize()
    {
        return decoderConfigSize;
    }

    /**
     * Lays out the version byte, the fixed profile, compatibility and level bytes, and 0xff. Next
     * come an SPS count byte at index 5 and each SPS as a 2-byte big-endian length plus its bytes,
     * then a PPS count byte and the PPS entries in the same form. Units are split on 00 00 00 01
     * start codes. decoderConfigSize marks how much of the 1024-byte array is used, so callers of
     * getCodecData must honour getCodecDataSize.
     */
    private void buildDecoderConfig(MediaFormat format)
    {
        // Make sure it has SPS and PPS at the beginning
        ByteBuffer csd0 = format.getByteBuffer("csd-0");
        ByteBuffer csd1 = format.getByteBuffer("csd-1");

        byte[] csd0data = new byte[csd0.remaining()];
        csd0.mark();
        csd0.get(csd0data);
        csd0.reset();

        byte[] csd1data = new byte[csd1.remaining()];
        csd1.mark();
        csd1.get(csd1data);
        csd1.reset();

        decoderConfig = new byte[1024];
        int start = 0;

        decoderConfig[start++] = 1; // version

        decoderConfig[start++] = (byte)0x64; // profile
        decoderConfig[start++] = (byte)0x00;
        decoderConfig[start++] = (byte)0x0D; // level

        decoderConfig[start++] = (byte)0xff;

        int csdsize = 0;
        int offset  = 0;
        int n       = 0;
        start++;  // Skip SPS number byte (rebuild later)

        for (int i=0, l=csd0data.length; i<l; )
        {
            while (i<(l-4) && (csd0data[i]!=0 || csd0data[i+1]!=0 || csd0data[i+2]!=0 || csd0data[i+3]!=1))
                i++;

            // With no start code left, the unit runs to the end of the buffer. For example, a
            // 20-byte csd0 that begins with one start code yields a single 16-byte SPS, written as
            // 00 10 followed by the bytes.
            if (i>=(l-4))
                i = l;

            // Data before the first start code is skipped
            if (offset>0)
            {
                csdsize = i - offset;
                decoderConfig[start++] = (byte)(csdsize>>8);
                decoderConfig[start++] = (byte)(csdsize&0xFF);
                System.arraycopy(csd0data, offset, decoderConfig, start, csdsize);
                start += csdsize;
                n++;
            }
            // Steps past the start code; offset marks where the next unit's bytes begin and stays
            // 0 until the first start code is found.
            i += 4;
            offset = i;
        }

        Logger.d("avtr", "csd0 contains " + n + " params");

        // The top three bits are set alongside the SPS count, so one SPS gives 0xE1.
        decoderConfig[5] = (byte)(0xE0 | n);
        // Remembered because the PPS count is known only after the second loop.
        int ppsCountIndex = start;

        n = 0;
        offset = 0;
        start++; // Skip PPS number byte (rebuilt later)

        for (int i=0, l=csd1data.length; i<l; )
        {
            while (i<(l-4) && (csd1data[i]!=0 || csd1data[i+1]!=0 || csd1data[i+2]!=0 || csd1data[i+3]!=1))
                i++;

            if (i>=(l-4))
                i = l;

            // Data before the first start code is skipped
            if (offset>0)
            {
                csdsize = i - offset;
                decoderConfig[start++] = (byte)(csdsize>>8);
                decoderConfig[start++] = (byte)(csdsize&0xFF);
                System.arraycopy(csd1data, offset, decoderConfig, start, csdsize);
                start += csdsize;
                n++;
            }
            i += 4;
            offset = i;
        }

        decoderConfig[ppsCountIndex] = (byte)n;
        decoderConfigSize  = start;
    }


}
