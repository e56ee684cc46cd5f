/*
 * Converts source timestamps to output timestamps for speed ranges. The constructor keeps, in the
 * given order, only ranges that are non-null, have a positive speed and end after they start.
 * mapTime shortens the time spent inside each range by that range's speed, and getOutputDuration
 * is the difference of two mapped times. Overlapping ranges are each applied in mapTime, while
 * getSpeed returns the first range that matches.
 */
package com.dorvito.screen.recorder.media.pipeline.speed;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps source time to output time for a list of speed ranges; outside them the speed is 1.
 */
public class SpeedController {
    private final List<SpeedRange> ranges = new ArrayList<>();

    public SpeedController(List<SpeedRange> speeds) {
        if (speeds != null) {
            for (SpeedRange r : speeds) {
                if (r != null && r.rangeUs != null && r.speed > 0 && r.rangeUs.second > r.rangeUs.first) {
                    ranges.add(r);
                }
            }
        }
    }

    /** The speed at source time timeUs. */
    public float getSpeed(long timeUs) {
        for (SpeedRange r : ranges) {
            // The start is inclusive and the end exclusive.
            if (timeUs >= r.rangeUs.first && timeUs < r.rangeUs.second) {
                return r.speed;
            }
        }
        return 1f;
    }

    /**
     * The output time of source time timeUs, counted from source time 0.
     */
    public long mapTime(long timeUs) {
        double out = timeUs;
        for (SpeedRange r : ranges) {
            long s = r.rangeUs.first;
            long e = Math.min(r.rangeUs.second, timeUs);
            if (e > s) {
                // Only the part of a range before timeUs counts, and its length L becomes L /
                // speed. With range [1s, 3s) at speed 2: timeUs 4s gives 4 - (2 - 1) = 3s, and
                // timeUs 2s gives 2 - (1 - 0.5) = 1.5s.
                out -= (e - s) - (e - s) / (double) r.speed;
            }
        }
        // The cast truncates the fractional microseconds.
        return (long) out;
    }

    /** How long source range [startUs, endUs] lasts in the output. */
    public long getOutputDuration(long startUs, long endUs) {
        return mapTime(endUs) - mapTime(startUs);
    }

    /** True when a range of another speed than 1 touches [startUs, endUs]. */
    public boolean needsRebuild(long startUs, long endUs) {
        for (SpeedRange r : ranges) {
            // This is an open overlap test: a range that only touches an endpoint does not count,
            // and ranges at speed 1 never do.
            if (r.speed != 1f && r.rangeUs.first < endUs && r.rangeUs.second > startUs) {
                return true;
            }
        }
        return false;
    }
}
