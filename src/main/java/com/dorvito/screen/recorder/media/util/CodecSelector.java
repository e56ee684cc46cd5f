/*
 * Works in AVC profile_idc and level_idc numbers. select parses the first bytes of a track's SPS.
 * selectProfileLevel matches the device encoder's advertised profile-level pairs, converted
 * through CodecUtil, against the level that the CodecUtil.LEVELS limits require for a size and
 * frame rate.
 */
package com.dorvito.screen.recorder.media.util;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.format.avc.CodecProfile;

import java.nio.ByteBuffer;

/**
 * Reads the AVC profile and level of a track from its SPS (csd-0) and picks the profile and level
 * the device's encoder can use for an output.
 */
public class CodecSelector {

    /**
     * Null when the format is not AVC or carries no readable SPS.
     */
    public static CodecProfile select(MediaFormat format) {
        if (format == null || !MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME))
                || !format.containsKey("csd-0")) {
            return null;
        }
        ByteBuffer csd = format.getByteBuffer("csd-0");
        if (csd == null) {
            return null;
        }
        ByteBuffer sps = csd.duplicate();
        // Working on a rewound duplicate reads from the start while leaving the format's own
        // buffer position untouched.
        sps.rewind();
        // skip the start code (00 00 01 or 00 00 00 01)
        while (sps.remaining() > 0 && sps.get(sps.position()) == 0) {
            sps.get();
        }
        // Any run of zero bytes is skipped above and then one 01 byte here, so a buffer with
        // either start code or none lands on the NAL header.
        if (sps.remaining() > 0 && sps.get(sps.position()) == 1) {
            sps.get();
        }
        // Needs the header plus three bytes; a header whose low five bits are not 7 is not an SPS.
        if (sps.remaining() < 4 || (sps.get() & 0x1f) != 7) {
            return null;
        }
        int profileIdc = sps.get() & 0xff;
        sps.get(); // constraint flags
        int levelIdc = sps.get() & 0xff;
        return new CodecProfile(profileIdc, levelIdc);
    }

    /**
     * The highest profile up to the requested one that the encoder of mime supports, with the
     * lowest level at or above the requested one that holds width x height at frameRate and that
     * the encoder reaches for that profile. Profile and level are CodecProfileLevel constants; the
     * result holds idc values. Null when the encoder supports none.
     */
    public static CodecProfile selectProfileLevel(String mime, int profile, int level, int width, int height, int frameRate) {
        MediaCodecInfo info = MediaTrackUtil.selectCodecInfo(mime, true);
        if (info == null) {
            return null;
        }
        MediaCodecInfo.CodecProfileLevel[] supported;
        try {
            supported = info.getCapabilitiesForType(mime).profileLevels;
        } catch (IllegalArgumentException e) {
            return null;
        }
        int needLevelIdc = minLevelIdc(width, height, frameRate);
        // The wanted level is the higher of the requested level and the level the size needs; an
        // unmapped requested level becomes -1 and defers to the needed one.
        int wantLevelIdc = Math.max(CodecUtil.toLevelIdc(level), needLevelIdc);
        int bestProfileIdc = -1;
        int bestLevelIdc = -1;
        int wantProfileIdc = CodecUtil.toProfileIdc(profile);
        for (MediaCodecInfo.CodecProfileLevel pl : supported) {
            int pIdc = CodecUtil.toProfileIdc(pl.profile);
            int maxLevelIdc = CodecUtil.toLevelIdc(pl.level);
            // Profiles compare by idc number, so wanting High (100) from an encoder listing
            // Baseline and Main picks Main (77). Entries with an unmapped profile, or whose top
            // level is below the wanted one, are skipped.
            if (pIdc <= 0 || pIdc > wantProfileIdc || maxLevelIdc < wantLevelIdc) {
                continue;
            }
            if (pIdc > bestProfileIdc) {
                bestProfileIdc = pIdc;
                bestLevelIdc = wantLevelIdc;
            }
        }
        // An unmapped requested profile makes the cap -1, so every entry is skipped and the result
        // is null.
        if (bestProfileIdc <= 0) {
            return null;
        }
        return new CodecProfile(bestProfileIdc, levelIdcAtLeast(bestLevelIdc));
    }

    private static int minLevelIdc(int width, int height, int frameRate) {
        // Counts 16x16 macroblocks with sides rounded up: 1280x720 at 30 fps is 80x45 = 3600 per
        // frame and 108000 per second, first fitting level 31; 1920x1080 is 120x68 = 8160 and
        // 244800, fitting level 40.
        int mbs = ((width + 15) / 16) * ((height + 15) / 16);
        int mbps = mbs * Math.max(frameRate, 1);
        for (int[] l : CodecUtil.LEVELS) {
            // Level 1b (idc 9) sits after level 1 in the table, so it is skipped to keep the scan
            // ascending; sizes beyond every row still get 52.
            if (l[0] != 9 && mbs <= l[3] && mbps <= l[2]) {
                return l[0];
            }
        }
        return 52;
    }

    private static int levelIdcAtLeast(int levelIdc) {
        for (int[] l : CodecUtil.LEVELS) {
            // Rounds up to a table level other than 1b; values from minLevelIdc already are one
            // and come back unchanged.
            if (l[0] != 9 && l[0] >= levelIdc) {
                return l[0];
            }
        }
        return 52;
    }
}
