/*
 * Stores recording options in a private SharedPreferences file through the BasePrefs helpers.
 * Resolution, bitrate and frame rate are each resolved by a ParamResolver subclass: it reads the
 * saved value, replaces an unset or disallowed value with the profile at the quality index, then
 * adjusts it with an extra input. The bitrate getter resolves the resolution first, because the
 * bitrate cap depends on it. The allowed lists and profiles come from MediaRecordParamsParser and
 * are cached in static fields. The quality index is detected from device memory once and then
 * saved.
 */
package com.dorvito.screen.recorder.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.BasePrefs;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;
import java.util.Map;

/**
 * Media recording preferences: video resolution, bitrate and frame rate,
 * audio and recording options.
 * <p/>
 * Getters like {@link #getVideoResolution()} resolve the saved value against the allowed values
 * and the quality profile; getters like {@link #getSavedResolution()} return the saved value only.
 */
public class MediaProfiles extends BasePrefs {
    private static MediaProfiles instance;

    private Context context;

    /**
     * These caches are filled together by loadProfiles and are never reloaded once set.
     */
    private static List<Pair<Integer, Integer>> resolutions;
    private static List<Integer> bitrates;
    private static List<Integer> frameRates;
    private static Map<Integer, ProfileOption> profiles;

    /**
     * Only the context of the first caller is used; contexts passed on later calls are ignored.
     */
    public static MediaProfiles getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaProfiles.class) {
                if (instance == null) {
                    instance = new MediaProfiles(context);
                }
            }
        }
        return instance;
    }

    private MediaProfiles(Context context) {
        Context appContext = context.getApplicationContext();
        // The application context is kept when it is available, with a fallback to the given
        // context when getApplicationContext returns null.
        this.context = appContext == null ? context : appContext;
        initialize();
    }

    @Override
    protected SharedPreferences getPreferences() {
        return this.context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static List<Integer> getBitrates() {
        // A null field triggers loadProfiles, which refills all four caches, not only this one.
        if (bitrates == null) {
            loadProfiles();
        }
        return bitrates;
    }

    public static List<Integer> getFrameRates() {
        if (frameRates == null) {
            loadProfiles();
        }
        return frameRates;
    }

    public static List<Pair<Integer, Integer>> getResolutions() {
        if (resolutions == null) {
            loadProfiles();
        }
        return resolutions;
    }

    public static Map<Integer, ProfileOption> getProfiles() {
        if (profiles == null) {
            loadProfiles();
        }
        return profiles;
    }

    private static void loadProfiles() {
        List<Pair<Integer, Integer>> resolutions = MediaRecordParamsParser.parseResolutions();
        // drop the first resolution on screens whose short side is below 1440
        if (resolutions.size() > 0 && Math.min(DeviceRomUtils.getScreenHeight(DuRecorderApplication.getAppContext())
                , DeviceRomUtils.getScreenWidth(DuRecorderApplication.getAppContext())) < 1440) {
            // For example, on a 1080x2340 screen the short side is 1080, below 1440, so the first
            // parsed resolution is removed.
            resolutions.remove(0);
        }
        MediaProfiles.resolutions = resolutions;
        bitrates = MediaRecordParamsParser.parseBitRates();
        frameRates = MediaRecordParamsParser.parseFrameRates();
        profiles = MediaRecordParamsParser.parseAutoParams();
    }

    /**
     * One preset of resolution, bitrate and frame rate, stored in the profiles map under its
     * quality index.
     */
    public static class ProfileOption {
        final Pair<Integer, Integer> resolution;
        final int bitrate;
        final int frameRate;

        public ProfileOption(Pair<Integer, Integer> resolution, int bitRate, int frameRate) {
            this.resolution = resolution;
            this.bitrate = bitRate;
            this.frameRate = frameRate;
        }
    }

    private static final String SP_NAME = "sp_durecorder_mediaprofile";
    private static final String TAG = "MediaRecordParams";

    private static final String K_V_RES = "v_reso_ll"; // resolution
    private static final String K_V_SRB = "k_v_srb";
    private static final String K_V_BIT = "v_bit_ll"; // bitrate
    private static final String K_V_FRA = "v_frame_ll"; // frame_rate
    private static final String K_V_ORI = "v_ori_mo_ll"; // orientation_mode

    private static final String KEY_QUALITY_PROFILE = "k_v_iqp";

    private static final String K_R_CD = "k_r_cd"; // recording_countdown
    private static final String K_E_LE = "k_e_le";
    private static final String K_V_MRL = "k_v_mrl";
    private static final String K_V_MRP = "k_v_mrp";
    private static final String K_E_LE_1024 = "k_e_le_1024";
    private static final String KEY_PRWSO = "k_prwso";
    private static final String KEY_CPRG = "k_cprg";

    private static final String AU_REC_SW = "au_rec_sw";
    private static final String AU_SAM_LL = "au_sam_ll"; // audio_sampling_rate
    private static final String SHOW_TOUCHES_SWITCH = "show_touches_switch";

    // clears keys that are no longer used
    private void initialize() {
        beginEdit();
        remove(K_E_LE);
        remove(K_V_MRL);
        remove(K_V_MRP);
        commitEdit();
    }

    /**
     * The extra input is the orientation mode. Saved values are strings of the form W*H with the
     * long side first, as written by setVideoResolution.
     */
    public static class ResolutionParam extends ParamResolver<Pair<Integer, Integer>, Integer> {

        public ResolutionParam(Integer integer, int defaultIndex) {
            super(integer, defaultIndex);
        }

        @Override
        public Pair<Integer, Integer> fromKey(String key) {
            String resolution = MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getString(key, null);
            return parseResolution(resolution);
        }

        /**
         * Returns null for a null string, for a string without exactly two parts around '*', or
         * for non-numeric parts. For example, "1920*1080" gives (1920, 1080) and "1920x1080" gives
         * null.
         */
        public static Pair<Integer, Integer> parseResolution(String resolution) {
            Pair<Integer, Integer> resolutionWH = null;
            if (resolution != null) {
                String[] vres = resolution.split("\\*");
                if (vres != null && vres.length == 2) {
                    try {
                        int w = Integer.parseInt(vres[0]);
                        int h = Integer.parseInt(vres[1]);
                        resolutionWH = new Pair<>(w, h);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            return resolutionWH;
        }

        @Override
        public boolean isAllowed(Pair<Integer, Integer> resolution) {
            // Checked against the cached list, so a saved value equal to a dropped first
            // resolution counts as disallowed and falls back to the profile.
            return getResolutions().contains(resolution);
        }

        @Override
        public Pair<Integer, Integer> fromIndex(int i) {
            // Looks the profile up by its quality index key in the profiles map.
            return getProfiles().get(i).resolution;
        }

        @Override
        public Pair<Integer, Integer> combine(Pair<Integer, Integer> savedResolution, Integer orientationMode) {
            int screenWidth;
            int screenHeight;
            screenWidth = DeviceRomUtils.getRealScreenWidth(DuRecorderApplication.getAppContext());
            screenHeight = DeviceRomUtils.getRealScreenHeight(DuRecorderApplication.getAppContext());
            int maxLength = Math.max(screenWidth, screenHeight);
            int minLength = Math.min(screenWidth, screenHeight);
            // The saved long side is clamped to the screen's long side and the short side to the
            // screen's short side. For example, a saved 2560*1440 on a 1080x2340 screen becomes
            // w=2340, h=1080.
            int w = Math.min(savedResolution.first, maxLength);
            int h = Math.min(savedResolution.second, minLength);

            // mode 102, or mode 100 on a screen wider than tall, puts the long side first
            boolean longSideFirst =
                    (orientationMode == 102
                            || (orientationMode == 100
                            && screenWidth > screenHeight));
            // Otherwise the short side becomes the width. For example, with saved 1920*1080 on a
            // 1080x2340 screen, mode 100 and mode 101 give (1080, 1920), and mode 102 gives (1920, 1080).
            int targetW = longSideFirst ? w : h;
            int targetH = longSideFirst ? h : w;
            return new Pair<>(targetW, targetH);
        }

        @Override
        public boolean isUnset(Pair<Integer, Integer> resolution) {
            return false;
        }
    }

    public Pair<Integer, Integer> getVideoResolution() {
        ResolutionParam resolutionParam =
                new ResolutionParam(getOrientationMode(), getQualityIndex());
        return resolutionParam.resolve(K_V_RES);
    }

    public Pair<Integer, Integer> getSavedResolution() {
        return ResolutionParam.parseResolution(getString(K_V_RES, null));
    }

    /**
     * The larger dimension is always stored first, so (1080, 1920) and (1920, 1080) are both saved
     * as "1920*1080".
     */
    public void setVideoResolution(Pair<Integer, Integer> resolution) {
        int maxLength = Math.max(resolution.first, resolution.second);
        int minLength = Math.min(resolution.first, resolution.second);
        putString(K_V_RES, maxLength + "*" + minLength);
        Logger.d(TAG, "setVideoResolution w:" + maxLength + " h:" + minLength);
    }

    /**
     * The extra input is the already resolved video resolution.
     */
    private static class BitrateParam extends ParamResolver<Integer, Pair<Integer, Integer>> {

        public BitrateParam(Pair<Integer, Integer> resolution, int defaultIndex) {
            super(resolution, defaultIndex);
        }

        @Override
        public Integer fromKey(String key) {
            // The key argument is not used; K_V_BIT is read directly, and a missing value gives 0,
            // which counts as unset.
            return MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getInt(K_V_BIT, 0);
        }

        @Override
        public boolean isUnset(Integer i) {
            return i == 0;
        }

        @Override
        public boolean isAllowed(Integer integer) {
            return getBitrates().contains(integer);
        }

        @Override
        public Integer fromIndex(int i) {
            return getProfiles().get(i).bitrate;
        }

        @Override
        public Integer combine(Integer saved, Pair<Integer, Integer> resolution) {
            // When the short side is below 720 the bitrate is capped at 8,000,000. For example, at
            // 720*480 a saved 12,000,000 becomes 8,000,000.
            if (Math.min(resolution.first, resolution.second) >= 720) {
                return saved;
            } else {
                return Math.min(saved, 8000000);
            }
        }
    }


    public int getVideoBitrate() {
        // Uses the final clamped and oriented resolution, so the cap matches the size actually
        // returned by getVideoResolution.
        BitrateParam bitrateParam =
                new BitrateParam(getVideoResolution(), getQualityIndex());
        return bitrateParam.resolve(K_V_BIT);
    }

    public int getSavedBitrate() {
        return getInt(K_V_BIT, 0);
    }

    public void setVideoBitrate(int bitrate) {
        // Negative input is stored as 0, which the resolver later reads as unset.
        bitrate = Math.max(0, bitrate);
        putInt(K_V_BIT, bitrate);
        Logger.d(TAG, "setVideoBitrate br:" + bitrate);
    }

    private static class FrameRateParam extends ParamResolver<Integer, Integer> {

        public FrameRateParam(Integer integer, int defaultIndex) {
            super(integer, defaultIndex);
        }

        @Override
        public Integer fromKey(String key) {
            // The key argument is not used; a missing K_V_FRA gives 0, which counts as unset.
            return MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getInt(K_V_FRA, 0);
        }

        @Override
        public boolean isUnset(Integer integer) {
            return integer == 0;
        }

        @Override
        public boolean isAllowed(Integer integer) {
            return getFrameRates().contains(integer);
        }

        @Override
        public Integer fromIndex(int i) {
            return getProfiles().get(i).frameRate;
        }

        @Override
        public Integer combine(Integer saved, Integer i) {
            // The second argument is ignored; any frame rate above 60 is capped at 60.
            return Math.min(saved, 60);
        }
    }

    public int getVideoFrameRate() {
        // Null is passed because FrameRateParam.combine does not use its extra input.
        FrameRateParam frameRateParam =
                new FrameRateParam(null, getQualityIndex());
        return frameRateParam.resolve(MediaProfiles.K_V_FRA);
    }

    public int getSavedFrameRate() {
        return getInt(MediaProfiles.K_V_FRA, 0);
    }

    public void setVideoFrameRate(int frameRate) {
        frameRate = Math.max(0, frameRate);
        putInt(MediaProfiles.K_V_FRA, frameRate);
        Logger.d(TAG, "setVideoFrameRate fr:" + frameRate);
    }

    /**
     * Saves as the quality index the key of the first profile, in map iteration order, whose
     * resolution equals the selected pair. A null selection or no match leaves the index
     * unchanged. Pair equality compares both elements, so the width and height order must match
     * the profile.
     */
    public void autoUpdateQuality(Pair<Integer, Integer> selected) {
        if (selected == null) {
            return;
        }
        Map<Integer, MediaProfiles.ProfileOption> profileMap = getProfiles();
        for (Map.Entry<Integer, MediaProfiles.ProfileOption> entry : profileMap.entrySet()) {
            if (selected.equals(entry.getValue().resolution)) {
                Logger.d(TAG, "update auto values, index is : " + entry.getKey());
                putInt(KEY_QUALITY_PROFILE, entry.getKey());
                break;
            }
        }
    }

    public int getOrientationMode() {
        // Defaults to 100; combine treats 102 as long side first and 100 as following the screen's
        // shape.
        return getInt(K_V_ORI, 100);
    }

    public void setOrientationMode(int mode) {
        putInt(K_V_ORI, mode);
    }

    private int getQualityIndex() {
        // -1 means no index has been saved yet. A saved index at or beyond the profile count falls
        // back to 1.
        int index = getInt(KEY_QUALITY_PROFILE, -1);
        if (index == -1) {
            // derive the quality index from the device memory
            index = detectQualityIndex();
        } else if (index >= getProfiles().size()) {
            // saved index is out of range, fall back to 1
            index = 1;
        }
        return index;
    }

    private int detectQualityIndex() {
        long memory = DeviceRomUtils.getTotalMemory();
        Logger.d(TAG, "Memory of the phone is (Bytes) " + memory);
        // Bytes are divided by 1024 three times. For example, 1073741824 bytes gives 1.0 GB, which
        // is below 1.5 and selects profile 2; 3 GB selects 1.
        float memoryInGB = memory / 1024f / 1024f / 1024f;
        Logger.d(TAG, "Memory of the phone is (GB) " + memoryInGB);
        int selected = 1;
        if (memoryInGB < 1.5f) {
            selected = 2;
        }
        // Saving the result means memory detection runs only until an index has been stored.
        putInt(KEY_QUALITY_PROFILE, selected);
        return selected;
    }

    public boolean isAudioRecordEnabled() {
        // Audio recording is on unless turned off.
        return getBoolean(AU_REC_SW, true);
    }

    public void setAudioRecordEnabled(boolean isOn) {
        putBoolean(AU_REC_SW, isOn);
    }

    public int getAudioSampleRate() {
        // Defaults to 44100 when no rate is stored.
        return getInt(AU_SAM_LL, 44100);
    }

    public boolean isShowTouches() {
        return getBoolean(SHOW_TOUCHES_SWITCH, false);
    }

    public void setShowTouches(boolean isShow) {
        putBoolean(SHOW_TOUCHES_SWITCH, isShow);
    }

    public boolean isSrbEnabled() {
        return getBoolean(K_V_SRB, false);
    }

    public void setSrbEnabled(boolean enabled) {
        putBoolean(K_V_SRB, enabled);
    }

    public int getCountdownDuration() {
        // Defaults to 3 when no duration has been set.
        return getInt(K_R_CD, 3);
    }

    public void setCountdownDuration(int duration) {
        putInt(K_R_CD, duration);
    }

    public int getEncodeLevel() {
        return getInt(K_E_LE_1024, 0);
    }

    public void setEncodeLevel(int level) {
        putInt(K_E_LE_1024, level);
    }

    public void setPrwsoEnabled(boolean isEnabled) {
        putBoolean(KEY_PRWSO, isEnabled);
    }

    public boolean isPrwsoEnabled() {
        return getBoolean(KEY_PRWSO, false);
    }

    public boolean isCprgEnabled() {
        return getBoolean(KEY_CPRG, false);
    }

    public void setCprgEnabled(boolean isPrgFirst) {
        putBoolean(KEY_CPRG, isPrgFirst);
    }

    /**
     * The fallback field is the extra input passed to combine, and defaultIndex is the quality
     * index used when the saved value is rejected.
     */
    public abstract static class ParamResolver<T, O> implements ParamSource<T, O> {
        O fallback;
        int defaultIndex;

        public ParamResolver(O fallbackValue, int defaultIndex) {
            this.fallback = fallbackValue;
            this.defaultIndex = defaultIndex;
        }

        public T resolve(String key) {
            // For example, a saved frame rate of 0 is unset, so the profile's frame rate at
            // defaultIndex is used and then capped by combine.
            T target = fromKey(key);
            // unset or not allowed values are replaced by the profile's value at the default index
            if (isUnset(target) || !isAllowed(target)) {
                target = fromIndex(defaultIndex);
            }
            T combined = combine(target, fallback);
            // If combine returns null, the saved or profile value is returned without adjustment.
            return combined == null ? target : combined;
        }
    }

    /**
     * Each method covers one step of resolve: read a saved value, test it, rebuild it from a
     * profile index, and adjust it with an extra input.
     */
    public interface ParamSource<T, O> {
        T fromKey(String key);

        boolean isAllowed(T params);

        T combine(T saved, O fallback);

        boolean isUnset(T saved);

        T fromIndex(int index);
    }
}
