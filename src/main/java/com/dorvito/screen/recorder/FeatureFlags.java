package com.dorvito.screen.recorder;

/**
 * Boxed Boolean fields are not compile-time constants, so they are never inlined into callers.
 */
public final class FeatureFlags {

    public static final Boolean featureA = false;
    public static final Boolean featureB = true;
    public static final Boolean featureC = true;
    public static final Boolean featureD = true;

}
