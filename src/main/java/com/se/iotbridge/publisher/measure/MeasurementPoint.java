package com.se.iotbridge.publisher.measure;

/**
 * A point of another time-series database; the data buffer keeps none.
 */
public class MeasurementPoint {
}
