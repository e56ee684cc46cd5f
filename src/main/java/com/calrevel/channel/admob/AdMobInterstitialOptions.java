/*
 * Interstitial options for AdMob: the generic options plus a list of test device ids, built
 * through its own Builder.
 */
package com.calrevel.channel.admob;

import android.support.annotation.NonNull;

import com.calrevel.options.GenericOptions;

import java.util.ArrayList;
import java.util.List;

public class AdMobInterstitialOptions extends GenericOptions {
    private List<String> deviceList;

    public AdMobInterstitialOptions(@NonNull Builder builder) {
        super(builder);
        // Takes the builder's list object itself, so later changes to that list also appear in
        // these options.
        deviceList = builder.deviceList;
    }

    /**
     * Test device ids that the ad request registers.
     */
    public List<String> getDeviceList() {
        return deviceList;
    }

    public static class Builder extends GenericOptions.Builder<AdMobInterstitialOptions, Builder> {
        /**
         * Starts empty, so without added ids the options hold an empty list, never null.
         */
        private List<String> deviceList = new ArrayList<>();

        @Override
        public AdMobInterstitialOptions build() {
            return new AdMobInterstitialOptions(this);
        }
    }
}
