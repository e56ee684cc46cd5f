/*
 * Compile-time constants: DEBUG is false and IS_PRODUCTION true. Each alias copies its source, so
 * every alias always equals it and branches on these are fixed at build time.
 */
package com.dorvito.screen.recorder.config;

/**
 * Build switches: debug output and the production environment. Callers read each under
 * several names.
 */
public class DebugConfig {
    /** Debug screens, logs and test hooks. */
    public static final boolean DEBUG = false;
    public static final boolean enabled = DEBUG;
    public static final boolean debug = DEBUG;

    /** The production servers and keys (else the test ones). */
    public static final boolean IS_PRODUCTION = true;
    public static final boolean isProductEnv = IS_PRODUCTION;
    public static final boolean isRelease = IS_PRODUCTION;
}
