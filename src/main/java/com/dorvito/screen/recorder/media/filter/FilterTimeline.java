/*
 * Returns the one filter config while the elapsed recording time lies inside its range, measuring
 * time from the first frame it sees.
 */
package com.dorvito.screen.recorder.media.filter;

import com.dorvito.screen.recorder.media.filter.config.FilterConfig;

public class FilterTimeline {
    private FilterConfig config;
    private long startTime;

    public FilterTimeline(FilterConfig filterConfig) {
        this.config = filterConfig;
        startTime = -1;
    }

    /**
     * The first non-negative time sets the origin. With a first call at 5000 and a range of (0,
     * 3000), time 7000 is 2000 in and returns the config, while 9000 returns null. Negative times
     * return null.
     */
    public FilterConfig getFilterAt(long timeInMs) {
        if (timeInMs >= 0) {
            if (startTime < 0) {
                startTime = timeInMs;
            }
            long timelineInRec = timeInMs - startTime;

            if (timelineInRec >= (Long) config.timeRange.first && timelineInRec <= (Long) config.timeRange.second) {
                return config;
            }
        }
        return null;
    }

    public boolean isAvailable() {
        return config.isActive();
    }
}
