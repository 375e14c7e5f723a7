package com.se.iotbridge.databuffer;

import com.se.iotbridge.database.RedisPublisherSettings;
import com.se.iotbridge.publisher.measure.StorageMeasurementObject;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DataBufferTest extends DataBufferTestSupport {

    @Test
    void startLoadsTheIdAndEnumMapsFromTheCacheFolder() throws Exception {
        Files.writeString(cache.resolve("idsHashMap.ser"), "5||:devA_S:NUMERIC\n");
        Files.writeString(cache.resolve("EnumMap_v1.ser"), "devA_S||1||ON\n");
        DataBuffer dataBuffer = deploy();

        store(dataBuffer, HOUR + 1, "devA_S", 1);

        assertEquals("5||:devA_S:NUMERIC\n", Files.readString(cache.resolve("idsHashMap.ser")));
        List<StorageMeasurementObject> objects = list(await(
                dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, new RedisPublisherSettings(null))));
        assertEquals(1, objects.size());
        assertEquals(":devA_S", objects.get(0).getMeasurementId());
        assertEquals("ON", objects.get(0).getValue());
    }
}
