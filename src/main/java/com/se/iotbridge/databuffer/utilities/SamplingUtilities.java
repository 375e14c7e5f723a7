package com.se.iotbridge.databuffer.utilities;

import io.vertx.core.Future;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sampling period, in minutes, of each measure bound to a sampling group, by forum local id.
 */
public final class SamplingUtilities {
    private static final Map<String, Integer> MEASUREMENTS_SAMPLING_PERIOD = new ConcurrentHashMap<>();

    private SamplingUtilities() {
    }

    /**
     * Binds a measure to a period; a later binding of the same id replaces the earlier one.
     */
    public static void setMeasurementSamplingPeriod(String forumLocalId, int minutes) {
        MEASUREMENTS_SAMPLING_PERIOD.put(forumLocalId, minutes);
    }

    public static Future<Map<String, Integer>> getMapMeasurementsSamplingPeriod() {
        return Future.succeededFuture(new HashMap<>(MEASUREMENTS_SAMPLING_PERIOD));
    }
}
