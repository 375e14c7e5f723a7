/*
 * Holds the message strings the data buffer code passes when it fails futures or logs errors; the
 * private constructor keeps the class from being instantiated.
 */
package com.se.iotbridge.databuffer;

public class DataBufferConstants {

    private DataBufferConstants() {
    }

    public static final String CANNOT_FIND_INTERVAL_DATA_MSG = "Could not find measurements for the given interval";
    public static final String CANNOT_STREAM_DATA = "Error while streaming data to vertx buffer ";
    public static final String CANNOT_ADD_ENTRY_TO_QUEUE = "Cannot add entry to the queue";
    public static final String FAILED_TO_GET_BYTE_ARRAY = "Failed to get byte array from queue";
}
