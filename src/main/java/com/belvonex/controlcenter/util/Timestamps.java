/*
 * Finds the smallest value by a linear scan; an empty array leaves the start value,
 * Long.MAX_VALUE.
 */
package com.belvonex.controlcenter.util;

public abstract class Timestamps {
    private Timestamps() {
    }

    // The smallest of the given timestamps.
    public static long min(long[] timestamps) {
        long min = Long.MAX_VALUE;
        for (long timestamp : timestamps) {
            if (timestamp < min) min = timestamp;
        }
        return min;
    }
}
