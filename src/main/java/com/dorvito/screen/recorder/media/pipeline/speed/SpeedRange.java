/*
 * A mutable pair of a time range and a speed. SpeedController skips instances with a null range, a
 * speed that is not positive, or an end that is not after the start.
 */
package com.dorvito.screen.recorder.media.pipeline.speed;

import android.util.Pair;

/**
 * A source time range, in microseconds, played at speed (2 plays twice as fast).
 */
public class SpeedRange {
    public Pair<Long, Long> rangeUs;
    public float speed;

    public SpeedRange(Pair<Long, Long> rangeUs, float speed) {
        this.rangeUs = rangeUs;
        this.speed = speed;
    }

    @Override
    public String toString() {
        return "<" + rangeUs.first + "~" + rangeUs.second + " x" + speed + ">";
    }
}
