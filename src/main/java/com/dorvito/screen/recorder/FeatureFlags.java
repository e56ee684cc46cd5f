package com.dorvito.screen.recorder;

/**
 * Boxed Boolean fields are not compile-time constants, so they are never inlined into callers.
 */
public final class FeatureFlags {

    public static final Boolean featureA = false;
    public static final Boolean featureB = true;
    public static final Boolean featureC = true;
    public static final Boolean featureD = true;

    // The switches under the names the code reads them by.
    public static final Boolean DEBUG = com.dorvito.screen.recorder.config.DebugConfig.DEBUG;
    public static final Boolean debugEnabled = DEBUG;
    /** Off: the flavor is reported once per install, and chosen by country, not forced. */
    public static final Boolean DISABLE_FLAVOR_REPORT = featureA;
    public static final Boolean flavorForced = featureA;
    public static final Boolean gpExclusive = featureA;
    /** The partner live app's features. */
    public static final Boolean rushGamingEnabled = featureB;
    public static final Boolean rushSyncEnabled = featureC;
    public static final Boolean liveGiftEnabled = featureD;

}
