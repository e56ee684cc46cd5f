/* Stand-in for an outside SDK's settings and event log, com.sdk.core (not served by any registry). */
package com.sdk.core.base.log;

/**
 * Stand-in for an outside SDK's event tracker (not served by any registry): it takes the app's
 * listener for the SDK's events; this stand-in raises none.
 */
public class EventTracker {

    public static void setListener(EventListener eventListener) {
    }
}
