/*
 * Splits raw AAC data into samples by decoding each frame to learn its exact byte length, and
 * records those frames in the sample table inherited from BaseTrack. The constructor copies the
 * csd-0 codec config and builds the decoder from it. readFrame then peeks at the candidate bytes
 * and lets the decoder report how many it consumed. It skips exactly that many and stamps the
 * sample with a running time whose step is fixed from the first decoded frame.
 */
package com.dorvito.screen.recorder.media.mp4repair.track;

import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.mp4repair.decoder.AacDecoder;
import com.dorvito.screen.recorder.media.mp4repair.decoder.DecoderException;
import com.dorvito.screen.recorder.media.mp4repair.util.RandomFileReader;

import java.nio.ByteBuffer;

public class AacTrack extends BaseTrack
{
    private AacDecoder decoder;
    private byte[]     frameBuffer;
    private byte[]     codecData;
    private int        codecDataSize = 0;
    private long       frameDurationUs = -1;
    private long       elapsedUs = 0;

    public AacTrack(int trackId, MediaFormat format)
    {
        super(trackId, format);

        try
        {
            ByteBuffer csd0 = format.getByteBuffer("csd-0");

            // mark and reset leave the position of the format's csd-0 buffer unchanged, so
            // codecDataSize below equals the copied length.
            codecData = new byte[csd0.remaining()];
            csd0.mark();
            csd0.get(codecData);
            csd0.reset();

            codecDataSize = csd0.remaining();

            this.decoder = new AacDecoder(codecData);
        }
        catch (DecoderException e)
        {
            // The decoder then stays null, and every readFrame call returns 0 without touching the
            // reader.
            e.printStackTrace();
        }
    }

    @Override
    public long readFrame(RandomFileReader reader, int length)
    {
        if (decoder == null || length <= 0)
            return 0;

        if (frameBuffer == null || frameBuffer.length < length)
            frameBuffer = new byte[length];

        // peek leaves the reader at position, so only the skip below advances it, by the decoder's
        // count rather than by length.
        long position = reader.getPosition();
        if (reader.peek(frameBuffer, 0, length) > 0)
        {
            try
            {
                int bytesConsumed = decoder.decode(frameBuffer);
                if (frameDurationUs < 0)
                    frameDurationUs = (bytesConsumed*8*1000000L)/128000;

                reader.skip(bytesConsumed);

                addSample(position, bytesConsumed, elapsedUs, false);

                elapsedUs += frameDurationUs;
            }
            catch (DecoderException e)
            {
                e.printStackTrace();
            }
        }

        // This is 0 when peek finds no data or decoding fails, since the reader did not move.
        return reader.getPosition() - position;
    }

    @Override
    public boolean acceptsFrame(byte[] header)
    {
        if ((header[4]==(byte)0x3E && header[5]==(byte)0x64))
        {
            return true;
        }

        return true;
    }

    @Override
    public byte[] getCodecData()
    {
        return codecData;
    }

    @Override
    public int getCodecDataSize() {
        return codecDataSize;
    }
}
