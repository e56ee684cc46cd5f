/* Stand-in for the install-attribution SDK com.ipl.iplclient (not served by any registry). */
package com.ipl.iplclient.config;

/**
 * Stand-in for the install-attribution SDK's settings (not served by any registry).
 */
public class IplConfig {

    /** How much the session report carries. */
    public enum Level {
        LEVEL_1
    }
}
