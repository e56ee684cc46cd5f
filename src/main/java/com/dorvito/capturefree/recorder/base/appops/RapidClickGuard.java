package com.dorvito.capturefree.recorder.base.appops;

/**
 * Shared process-wide guard: all callers share one timestamp.
 */
public class RapidClickGuard {

    private static long lastCheckTime = 0;

    // The timestamp is only refreshed when the call is not a rapid click.
    public static boolean isRapidClick() {
        // Only a gap of 1 to 999 ms counts as rapid. A zero or negative gap (a clock set back)
        // resets the timestamp.
        if (System.currentTimeMillis() - lastCheckTime < 1000 && System.currentTimeMillis() - lastCheckTime > 0) {
            return true;
        }
        lastCheckTime = System.currentTimeMillis();
        return false;
    }
}
