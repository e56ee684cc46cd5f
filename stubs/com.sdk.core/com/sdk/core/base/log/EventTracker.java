package com.sdk.core.base.log;

/**
 * Stand-in for an outside SDK's event tracker (not served by any registry): it holds the app's
 * listener for the SDK's events; this stand-in raises none.
 */
public class EventTracker {
    private static volatile EventListener listener;

    public static void setListener(EventListener eventListener) {
        listener = eventListener;
    }
}
