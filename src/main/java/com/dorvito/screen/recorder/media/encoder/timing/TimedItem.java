/*
 * Payload with a time range and a flag marking it finished.
 */
package com.dorvito.screen.recorder.media.encoder.timing;

import android.util.Pair;

public class TimedItem<T> {
    public Pair<Long, Long> timeRange;
    public T data;
    public boolean done = false;
}
