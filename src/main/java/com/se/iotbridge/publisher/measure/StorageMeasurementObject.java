package com.se.iotbridge.publisher.measure;

/**
 * One dequeued sample as the publisher gets it. The value is the number, or the text of an enum
 * measure.
 */
public class StorageMeasurementObject {
    private final String measurementId;
    private Object value;
    private long offset;
    private long referenceTimeStamp;
    private boolean lastElementOfFile;

    public StorageMeasurementObject(String measurementId, double value) {
        this.measurementId = measurementId;
        this.value = value;
    }

    public String getMeasurementId() {
        return measurementId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Milliseconds from the reference timestamp.
     */
    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Epoch seconds.
     */
    public long getReferenceTimeStamp() {
        return referenceTimeStamp;
    }

    public void setReferenceTimeStamp(long referenceTimeStamp) {
        this.referenceTimeStamp = referenceTimeStamp;
    }

    public boolean isLastElementOfFile() {
        return lastElementOfFile;
    }

    public void setLastElementOfFile(boolean lastElementOfFile) {
        this.lastElementOfFile = lastElementOfFile;
    }
}
