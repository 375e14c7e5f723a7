package com.se.iotbridge.databuffer;

import com.se.iotbridge.database.RedisPublisherSettings;
import com.se.iotbridge.publisher.measure.StorageMeasurementObject;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

    @Test
    void hasDataTellsWhetherCacheFilesExist() throws Exception {
        DataBuffer dataBuffer = deploy();
        assertFalse(await(dataBuffer.hasData()));

        store(dataBuffer, HOUR, "devA_V", 1);

        assertTrue(await(dataBuffer.hasData()));
    }

    @Test
    void aCutIdsFileLineKeepsNumberingAfterTheLargestIdRead() throws Exception {
        Files.writeString(cache.resolve("idsHashMap.ser"), "1||:devA_V:NUMERIC\n3||");
        DataBuffer dataBuffer = deploy();

        store(dataBuffer, HOUR, "devA_V", 1);
        store(dataBuffer, HOUR + 1, "devB_X", 2);

        assertTrue(Files.readString(cache.resolve("idsHashMap.ser")).endsWith("|2||:devB_X:NUMERIC\n"));
        List<StorageMeasurementObject> objects = list(await(
                dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, new RedisPublisherSettings(null))));
        assertEquals(List.of(":devA_V", ":devB_X"),
                objects.stream().map(StorageMeasurementObject::getMeasurementId).collect(Collectors.toList()));
    }
}
