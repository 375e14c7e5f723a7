package com.se.iotbridge.sampler;

import com.se.iotbridge.databuffer.utilities.SamplingUtilities;
import com.se.iotbridge.sampler.model.DataSamplingPeriod;

import io.vertx.core.Future;

import java.util.List;
import java.util.Map;

/**
 * The sampling groups, by id, each with its sampling period.
 */
public class SamplerManager {
    private final Map<String, DataSamplingPeriod> groups;

    public SamplerManager(Map<String, DataSamplingPeriod> groups) {
        this.groups = groups;
    }

    public boolean doesGroupIdAlreadyExist(String groupId) {
        return groups.containsKey(groupId);
    }

    /**
     * Binds each element, a forum local id, to the period of the group.
     */
    public Future<Void> associateAndBindMeasurements(String groupId, List<String> elementIds) {
        DataSamplingPeriod period = groups.get(groupId);
        if (period == null) {
            return Future.failedFuture("Unknown sampling group: " + groupId);
        }
        elementIds.forEach(elementId -> SamplingUtilities.setMeasurementSamplingPeriod(elementId, period.getMinutes()));
        return Future.succeededFuture();
    }
}
