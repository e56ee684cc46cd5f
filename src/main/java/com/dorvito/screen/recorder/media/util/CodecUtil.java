/*
 * Holds two lookup tables and scans them linearly in both directions: getProfile and getLevel map
 * idc to CodecProfileLevel constant, and toProfileIdc and toLevelIdc map back. Every miss gives
 * -1. CodecSelector reads LEVELS directly for its per-level limits.
 */
package com.dorvito.screen.recorder.media.util;

import android.media.MediaCodecInfo.CodecProfileLevel;

/**
 * Maps AVC profile_idc / level_idc values to MediaCodecInfo.CodecProfileLevel constants and back.
 */
public class CodecUtil {
    /**
     * Profiles not listed here map to -1 in both directions.
     */
    private static final int[][] PROFILES = {
            {66, CodecProfileLevel.AVCProfileBaseline},
            {77, CodecProfileLevel.AVCProfileMain},
            {88, CodecProfileLevel.AVCProfileExtended},
            {100, CodecProfileLevel.AVCProfileHigh},
            {110, CodecProfileLevel.AVCProfileHigh10},
            {122, CodecProfileLevel.AVCProfileHigh422},
            {244, CodecProfileLevel.AVCProfileHigh444}};

    /** level_idc, constant, max macroblocks per second, max frame size in macroblocks. */
    static final int[][] LEVELS = {
            {10, CodecProfileLevel.AVCLevel1, 1485, 99},
            {9, CodecProfileLevel.AVCLevel1b, 1485, 99},
            {11, CodecProfileLevel.AVCLevel11, 3000, 396},
            {12, CodecProfileLevel.AVCLevel12, 6000, 396},
            {13, CodecProfileLevel.AVCLevel13, 11880, 396},
            {20, CodecProfileLevel.AVCLevel2, 11880, 396},
            {21, CodecProfileLevel.AVCLevel21, 19800, 792},
            {22, CodecProfileLevel.AVCLevel22, 20250, 1620},
            {30, CodecProfileLevel.AVCLevel3, 40500, 1620},
            {31, CodecProfileLevel.AVCLevel31, 108000, 3600},
            {32, CodecProfileLevel.AVCLevel32, 216000, 5120},
            {40, CodecProfileLevel.AVCLevel4, 245760, 8192},
            {41, CodecProfileLevel.AVCLevel41, 245760, 8192},
            {42, CodecProfileLevel.AVCLevel42, 522240, 8704},
            {50, CodecProfileLevel.AVCLevel5, 589824, 22080},
            {51, CodecProfileLevel.AVCLevel51, 983040, 36864},
            {52, CodecProfileLevel.AVCLevel52, 2073600, 36864}};

    /** The CodecProfileLevel constant for profile_idc, or -1. */
    public static int getProfile(int profileIdc) {
        // The first row with a matching idc wins.
        for (int[] p : PROFILES) {
            if (p[0] == profileIdc) return p[1];
        }
        return -1;
    }

    /** The CodecProfileLevel constant for level_idc, or -1. */
    public static int getLevel(int levelIdc) {
        for (int[] l : LEVELS) {
            if (l[0] == levelIdc) return l[1];
        }
        return -1;
    }

    static int toProfileIdc(int profile) {
        for (int[] p : PROFILES) {
            if (p[1] == profile) return p[0];
        }
        return -1;
    }

    static int toLevelIdc(int level) {
        for (int[] l : LEVELS) {
            // Level 1b maps back to idc 9, which is lower than level 1's 10, so numeric
            // comparisons rank it below level 1.
            if (l[1] == level) return l[0];
        }
        return -1;
    }

    /** Whether a stream of level can be passed on as one of level configLevel. */
    public static boolean levelMatches(int level, int configLevel) {
        // Only an exact match of two known levels counts; -1 from a failed lookup never matches,
        // even against another -1.
        return level != -1 && level == configLevel;
    }
}
