/*
 * An immutable pair of ints that compares and hashes by value, so it can serve as a map key or set
 * member.
 */
package com.dorvito.screen.recorder.media.format.avc;

/**
 * AVC profile_idc and level_idc as an SPS carries them (e.g. 100 and 31 for High at level 3.1).
 * CodecUtil maps them to MediaCodecInfo's constants.
 */
public class CodecProfile {
    public final int profile;
    public final int level;

    public CodecProfile(int profile, int level) {
        this.profile = profile;
        this.level = level;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CodecProfile)) {
            return false;
        }
        CodecProfile other = (CodecProfile) o;
        return profile == other.profile && level == other.level;
    }

    @Override
    public int hashCode() {
        // Profile 100 and level 31 give 3131; equal pairs always get equal hashes.
        return profile * 31 + level;
    }

    @Override
    public String toString() {
        return "<profile:" + profile + " level:" + level + ">";
    }
}
