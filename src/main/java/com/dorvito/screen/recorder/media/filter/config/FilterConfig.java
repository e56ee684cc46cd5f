/*
 * Plain holder for a filter's source, type name and time range, plus an enabled flag that starts
 * true and is returned by both isEnabled and isActive.
 */
package com.dorvito.screen.recorder.media.filter.config;

import android.util.Pair;

public class FilterConfig<T> {
    public T source;
    public String type;
    public Pair<Long, Long> timeRange;

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return enabled;
    }
}
