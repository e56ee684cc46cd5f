/* Stand-in for an outside SDK's settings and event log, com.sdk.core (not served by any registry). */
package com.sdk.core.base.log;

/**
 * Stand-in for an outside SDK's event hook (not served by any registry).
 */
public interface EventListener {
    void onEvent(String category, String key, String value);
}
