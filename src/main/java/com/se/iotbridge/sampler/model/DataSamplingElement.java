package com.se.iotbridge.sampler.model;

/**
 * A measure to sample: its forum local id and its sampling period.
 */
public class DataSamplingElement {
    private final String forumID;
    private final DataSamplingPeriod timeSlot;

    public DataSamplingElement(String forumID, DataSamplingPeriod timeSlot) {
        this.forumID = forumID;
        this.timeSlot = timeSlot;
    }

    public String getForumID() {
        return forumID;
    }

    public DataSamplingPeriod getTimeSlot() {
        return timeSlot;
    }
}
