package com.sdk.core.base.log;

/**
 * Stand-in for an outside SDK's event hook (not served by any registry).
 */
public interface EventListener {
    void onEvent(String category, String key, String value);
}
