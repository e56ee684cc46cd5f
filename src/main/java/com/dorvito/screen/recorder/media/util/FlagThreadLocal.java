/*
 * Gives each thread its own Boolean that reads false until that thread sets it, so per-thread
 * setup can run once per thread.
 */
package com.dorvito.screen.recorder.media.util;

/**
 * A per-thread flag that starts as false, so each GL thread sets up its own state once.
 */
public class FlagThreadLocal extends ThreadLocal<Boolean> {
    @Override
    protected Boolean initialValue() {
        return false;
    }
}
