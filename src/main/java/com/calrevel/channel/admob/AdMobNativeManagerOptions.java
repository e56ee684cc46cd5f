/*
 * Native manager options for AdMob: the generic manager options plus test device ids, carried from
 * the Builder into the built object.
 */
package com.calrevel.channel.admob;

import android.support.annotation.NonNull;

import com.calrevel.options.GenericNativeAdManagerOptions;

import java.util.ArrayList;
import java.util.List;

public class AdMobNativeManagerOptions extends GenericNativeAdManagerOptions {
    private List<String> deviceList;

    public AdMobNativeManagerOptions(@NonNull Builder builder) {
        super(builder);
        // Keeps the builder's own list object, so changes to that list after build also appear
        // here.
        deviceList = builder.deviceList;
    }

    /**
     * Test device ids that the ad request registers.
     */
    public List<String> getDeviceList() {
        return deviceList;
    }

    public static class Builder extends GenericNativeAdManagerOptions.Builder<AdMobNativeManagerOptions, Builder> {
        /**
         * Starts as an empty list, so getDeviceList returns an empty list when no ids are added,
         * never null.
         */
        private List<String> deviceList = new ArrayList<>();

        @Override
        public AdMobNativeManagerOptions build() {
            return new AdMobNativeManagerOptions(this);
        }
    }
}
