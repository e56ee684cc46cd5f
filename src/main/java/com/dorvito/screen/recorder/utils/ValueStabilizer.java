/*
 * Reports a value only after it arrives threshold times in a row, otherwise returning the last
 * adopted value, initially 0.
 */
package com.dorvito.screen.recorder.utils;

public class ValueStabilizer {
    private int stableValue;
    private int lastValue;
    private int repeatCount;
    private int threshold;

    public ValueStabilizer(int threshold) {
        this.threshold = threshold;
    }

    /**
     * With threshold 3, inputs 5, 5, 5 return 0, 0, 5.
     */
    public int stabilize(int value) {
        if (value != lastValue) {
            repeatCount = 1;
            lastValue = value;
        } else {
            repeatCount++;
        }
        if (repeatCount >= threshold) {
            stableValue = value;
            repeatCount = 0;
        }
        return stableValue;
    }
}
