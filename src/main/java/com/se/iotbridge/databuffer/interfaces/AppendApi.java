package com.se.iotbridge.databuffer.interfaces;

import com.se.iotbridge.sampler.model.DataSamplingElement;

import io.vertx.core.Future;

/**
 * Entry point of the samplers: one sample of a measure at a time.
 */
public interface AppendApi {

    enum DataType {
        NUMERIC,
        ENUM
    }

    Future<Void> asyncEnqueue(long timestamp, DataSamplingElement dataSamplingElement, double value, DataType dataType);
}
