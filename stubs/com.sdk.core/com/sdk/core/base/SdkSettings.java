/* Stand-in for an outside SDK's settings and event log, com.sdk.core (not served by any registry). */
package com.sdk.core.base;

/**
 * Stand-in for an outside SDK's settings (not served by any registry).
 */
public class SdkSettings {
    public static void setDebug(boolean isDebug) {
    }
}
