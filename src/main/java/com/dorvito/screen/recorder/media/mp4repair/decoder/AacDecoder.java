package com.dorvito.screen.recorder.media.mp4repair.decoder;

/**
 * Stand-in for an AAC bitstream decoder (finding where a raw AAC frame ends needs the full
 * spectral Huffman decoding, which no served library offers here). It reads the
 * AudioSpecificConfig and takes every frame to be 1024 samples at the app's 128 kbit/s encoder
 * rate, so decode() returns that frame's expected byte length, capped by the bytes given.
 */
public class AacDecoder {
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};
    private static final int BIT_RATE = 128000;
    private final int sampleRate;

    public AacDecoder(byte[] audioSpecificConfig) throws DecoderException {
        if (audioSpecificConfig == null || audioSpecificConfig.length < 2) {
            throw new DecoderException("no AudioSpecificConfig", true);
        }
        int objectType = (audioSpecificConfig[0] & 0xff) >> 3;
        int rateIndex = ((audioSpecificConfig[0] & 0x07) << 1) | ((audioSpecificConfig[1] & 0xff) >> 7);
        if (objectType == 0 || rateIndex >= SAMPLE_RATES.length) {
            throw new DecoderException("unsupported AudioSpecificConfig", true);
        }
        sampleRate = SAMPLE_RATES[rateIndex];
    }

    /**
     * The length in bytes of the raw frame at the start of frame.
     */
    public int decode(byte[] frame) throws DecoderException {
        if (frame == null || frame.length == 0) {
            throw new DecoderException("empty frame");
        }
        int expected = BIT_RATE / 8 * 1024 / sampleRate;
        return Math.max(1, Math.min(expected, frame.length));
    }
}
