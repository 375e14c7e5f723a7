/*
 * Sampling periods, each holding its length in minutes, which callers use to floor a minute to the
 * start of its interval.
 */
package com.se.iotbridge.sampler.model;

public enum DataSamplingPeriod {
    ONE_MINUTE(1),
    FIFTEEN_MINUTES(15),
    ONE_HOUR(60);

    private final int minutes;

    DataSamplingPeriod(int minutes) {
        this.minutes = minutes;
    }

    public int getMinutes() {
        return minutes;
    }
}
