/*
 * Wraps JAAD's syntax parser to measure raw AAC frames. The constructor parses the
 * AudioSpecificConfig once, and each decode call reuses the same bit stream and element state on a
 * new buffer. A config that cannot be parsed fails at construction, and a frame that cannot be
 * parsed becomes a DecoderException wrapping the cause.
 */
package com.dorvito.screen.recorder.media.mp4repair.decoder;

import net.sourceforge.jaad.aac.AACDecoderConfig;
import net.sourceforge.jaad.aac.AACException;
import net.sourceforge.jaad.aac.syntax.BitStream;
import net.sourceforge.jaad.aac.syntax.SyntacticElements;

/**
 * Finds where each raw AAC frame ends by reading its syntax (JAAD's parser in jcodec).
 */
public class AacDecoder {
    private final SyntacticElements elements;
    private final BitStream in = new BitStream();

    public AacDecoder(byte[] audioSpecificConfig) throws DecoderException {
        try {
            elements = new SyntacticElements(AACDecoderConfig.parseMP4DecoderSpecificInfo(audioSpecificConfig));
        } catch (AACException | RuntimeException e) {
            throw new DecoderException("unsupported AudioSpecificConfig", true);
        }
    }

    /**
     * The length in bytes of the raw frame at the start of frame.
     */
    public int decode(byte[] frame) throws DecoderException {
        try {
            in.setData(frame);
            elements.startNewFrame();
            elements.decode(in);
            // Bits consumed are rounded up to whole bytes, e.g. 1001 bits gives (1001 + 7) / 8 =
            // 126.
            return (in.getPosition() + 7) / 8;
        } catch (AACException | RuntimeException e) {
            throw new DecoderException(e);
        }
    }
}
