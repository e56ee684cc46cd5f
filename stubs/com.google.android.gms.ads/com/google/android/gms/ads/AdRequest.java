/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads): the registry serves it (19.0.1 has these
 * classes), but its loadAd needs Google Play services and throws here. Only the members the app calls;
 * every request answers "no fill".
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        /** Test devices only matter to a real ad server; there is none here. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
