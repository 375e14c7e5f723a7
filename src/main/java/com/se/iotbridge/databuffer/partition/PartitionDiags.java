package com.se.iotbridge.databuffer.partition;

import java.io.File;

/**
 * Disk space of the partition that holds the data buffer's cache folder.
 */
public class PartitionDiags {
    /**
     * The size, in bytes, the device's buffer partition is made with.
     */
    private static final long EXPECTED_PARTITION_SIZE = 256L * 1024 * 1024;

    private final File path;
    private long partitionSize;
    private long partitionSpaceLeft;
    private double partitionFullThresholdPercent = 5;
    private double partitionNearFullThresholdPercent = 20;

    public PartitionDiags(String path) {
        this.path = new File(path);
    }

    public void initialize() {
        partitionSize = path.getTotalSpace();
        queryPartitionSpaceLeft();
    }

    public void queryPartitionSpaceLeft() {
        partitionSpaceLeft = path.getUsableSpace();
    }

    public long getPartitionSize() {
        return partitionSize;
    }

    public long getExpectedPartitionSize() {
        return EXPECTED_PARTITION_SIZE;
    }

    public long getPartitionSpaceLeft() {
        return partitionSpaceLeft;
    }

    /**
     * @param percent of the partition's size left free below which it is full; 0 never triggers
     */
    public void setPartitionFullThresholdPercent(double percent) {
        partitionFullThresholdPercent = percent;
    }

    /**
     * @param percent of the partition's size left free below which it is near full; 0 never triggers
     */
    public void setPartitionNearFullThresholdPercent(double percent) {
        partitionNearFullThresholdPercent = percent;
    }

    public boolean isPartitionFull() {
        return isSpaceLeftBelow(partitionFullThresholdPercent);
    }

    public boolean isPartitionNearFull() {
        return isSpaceLeftBelow(partitionNearFullThresholdPercent);
    }

    private boolean isSpaceLeftBelow(double percent) {
        return partitionSpaceLeft < partitionSize * percent / 100;
    }
}
