/*
 * Backs a YouTube live settings screen. It builds the resolution, latency and hint lists lazily,
 * reads and writes the chosen values through the YouTubeLiveSettings singleton, and reports gift
 * data from YoutubeLiveSettings. Latency is stored as the profile keys "normal", "low" and
 * "ultraLow", but it is shown and compared by its localized label. The caller must build the
 * option lists through their getters before calling the index-based methods, because those methods
 * read the cached lists directly. Ultra-low latency is treated as incompatible with 1440p and
 * 2160p in both directions.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;

import java.util.ArrayList;
import java.util.List;

public class YoutubeLatencySettings {

    public enum LatencyLevel {

    }

    private Context context;
    /**
     * The three cached lists stay null until their getters run, and they are never rebuilt after
     * that.
     */
    private List<String> resolutionOptions;
    private List<String[]> latencyHints;
    private List<String> latencyOptions;

    public YoutubeLatencySettings(Context context) {
        this.context = context;
    }

    public List<String> getResolutionOptions() {
        if (resolutionOptions == null) {
            resolutionOptions = ResolutionSettings.buildResolutions(true);
        }
        return resolutionOptions;
    }

    public String getSelectedResolution() {
        return YouTubeLiveSettings.getInstance(context).getLiveResolution();
    }

    public void selectResolution(int which) {
        // which indexes the cached list, so getResolutionOptions must have been called first.
        String selectedResolution = resolutionOptions.get(which);
        YouTubeLiveSettings.getInstance(context).setLiveResolution(selectedResolution);
    }

    public String getSavedSetting() {
        return YouTubeLiveSettings.getInstance(context).getPrivacyStatus();
    }

    public void saveSetting(String setting) {
        YouTubeLiveSettings.getInstance(context).setPrivacyStatus(setting);
    }

    /**
     * Returns the stored Google account name.
     */
    public String getLiveTitle() {
        return AppPreferences.getInstance(context).getGoogleAccountName();
    }

    public String getStreamUrl() {
        return YouTubeLiveSettings.getInstance(context).getLiveStreamLink();
    }

    public List<String> getLatencyOptions() {
        if (latencyOptions == null) {
            // Entry order is normal, low, ultra-low. setLatency, getLatencyValue and the hints
            // list all depend on these indexes.
            latencyOptions = new ArrayList<>();
            latencyOptions.add(context.getString(R.string.durec_live_normal_latency));
            latencyOptions.add(context.getString(R.string.durec_live_low_latency));
            latencyOptions.add(context.getString(R.string.durec_live_ultra_low_latency));
        }
        return latencyOptions;
    }

    public List<String[]> getLatencyHints() {
        if (latencyHints == null) {
            latencyHints = new ArrayList<>();
            // Each hint is a one-element array at the same index as its option label.
            latencyHints.add(new String[]{context.getString(R.string.durec_live_normal_latency_hint)});
            latencyHints.add(new String[]{context.getString(R.string.durec_live_low_latency_hint)});
            latencyHints.add(new String[]{context.getString(R.string.durec_live_ultra_low_latency_hint)});
        }
        return latencyHints;
    }

    public String getCurrentLatency() {
        // Maps the stored profile to its label. Any value other than "normal" or "low", including
        // null, falls through to the ultra-low label.
        String profile = YouTubeLiveSettings.getInstance(context).getLiveProfile();
        if (TextUtils.equals(profile, "normal")) {
            return context.getString(R.string.durec_live_normal_latency);
        } else if (TextUtils.equals(profile, "low")) {
            return context.getString(R.string.durec_live_low_latency);
        } else {
            return context.getString(R.string.durec_live_ultra_low_latency);
        }
    }

    public boolean isLatencyEnabled(int index) {
        // Tests a candidate latency against the resolution already stored. It needs
        // getLatencyOptions to have been called.
        String selectedLatency = latencyOptions.get(index);
        return isCompatible(getSelectedResolution(), selectedLatency);
    }

    public boolean isResolutionEnabled(int index) {
        // Tests a candidate resolution against the stored latency label. It needs
        // getResolutionOptions to have been called.
        String latency = getCurrentLatency();
        String resolution = resolutionOptions.get(index);
        return isCompatible(resolution, latency);
    }

    // Ultra-low latency is not offered for 1440p and 2160p.
    private boolean isCompatible(String resolution, String latency) {
        // Example: ("2160p", ultra-low label) gives false, ("2160p", low label) gives true, and
        // ("1080p", anything) gives true.
        boolean hasHighResolution = TextUtils.equals(resolution, "1440p")
                || TextUtils.equals(resolution, "2160p");
        // Matches the displayed label, not the profile key, so callers must pass labels.
        boolean hasUltraLowLatency = TextUtils.equals(latency, context.getString(R.string.durec_live_ultra_low_latency));
        if (hasHighResolution) {
            return !hasUltraLowLatency;
        }
        return true;
    }

    public void setLatency(int which) {
        // Does nothing if the option list was never built.
        if (latencyOptions == null) {
            return;
        }
        String selected = latencyOptions.get(which);
        // Matches by label. For example, which = 2 selects the ultra-low label and stores
        // "ultraLow", and so does any label that matches neither of the first two.
        if (TextUtils.equals(context.getString(R.string.durec_live_normal_latency), selected)) {
            YouTubeLiveSettings.getInstance(context).setLiveProfile("normal");
        } else if (TextUtils.equals(context.getString(R.string.durec_live_low_latency), selected)) {
            YouTubeLiveSettings.getInstance(context).setLiveProfile("low");
        } else {
            YouTubeLiveSettings.getInstance(context).setLiveProfile("ultraLow");
        }
    }

    /**
     * Uses the same label-to-key mapping as setLatency but saves nothing. Returns null if the list
     * was never built.
     */
    public String getLatencyValue(int which) {
        if (latencyOptions == null) {
            return null;
        }
        String selected = latencyOptions.get(which);
        if (TextUtils.equals(context.getString(R.string.durec_live_normal_latency), selected)) {
            return "normal";
        } else if (TextUtils.equals(context.getString(R.string.durec_live_low_latency), selected)) {
            return "low";
        } else {
            return "ultraLow";
        }
    }

    public String getGiftValueText() {
        // A balance of zero returns null. Otherwise the float is appended to "$", so 12.5f gives
        // "$12.5" and 3f gives "$3.0".
        float balance = YoutubeLiveSettings.getLiveVolume();
        if (balance == 0) {
            return null;
        }
        return "$" + balance;
    }

    public boolean isGiftEnabled() {
        return YoutubeLiveSettings.isLiveEnabled();
    }

}
