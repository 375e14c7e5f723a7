/*
 * Exercises DataBuffer's write side and upkeep. This covers loading the id map ("id||element:type"
 * lines in idsHashMap.ser) and the enum map at start, and enqueueing that keeps one sample per
 * interval. It also covers appending intervals to hour files by explicit call and by a minute
 * timer, clearing files and the publication point, and the flush triggered by an id of zero.
 * Device deletion, moved measures and the binding of measures to sampling groups through
 * processDatabase are tested as well. Each test deploys a buffer on files prepared in the support
 * class's cache folder and checks the files, read1MinInterval or the dequeue iterator. Tests that
 * bind periods use their own device ids, because SamplingUtilities keeps its map in a static field
 * shared by every test.
 */
package com.se.iotbridge.databuffer;

import com.se.iotbridge.database.RedisPublisherSettings;
import com.se.iotbridge.databuffer.interfaces.AppendApi.DataType;
import com.se.iotbridge.databuffer.utilities.SamplingUtilities;
import com.se.iotbridge.forum.sampling.SamplerForumServiceImpl;
import com.se.iotbridge.publisher.measure.StorageMeasurementObject;
import com.se.iotbridge.sampler.SamplerManager;
import com.se.iotbridge.sampler.model.DataSamplingElement;
import com.se.iotbridge.sampler.model.DataSamplingPeriod;

import io.vertx.core.Promise;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataBufferTest extends DataBufferTestSupport {

    @Test
    void startLoadsTheIdAndEnumMapsFromTheCacheFolder() throws Exception {
        // Id 5 is taken from the file for devA_S, and value 1 has the enum text "ON".
        Files.writeString(cache.resolve("idsHashMap.ser"), "5||:devA_S:NUMERIC\n");
        Files.writeString(cache.resolve("EnumMap_v1.ser"), "devA_S||1||ON\n");
        DataBuffer dataBuffer = deploy();

        store(dataBuffer, HOUR + 1, "devA_S", 1);

        // Storing devA_S reuses id 5, so the ids file must not grow.
        assertEquals("5||:devA_S:NUMERIC\n", Files.readString(cache.resolve("idsHashMap.ser")));
        List<StorageMeasurementObject> objects = list(await(
                dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, new RedisPublisherSettings(null))));
        assertEquals(1, objects.size());
        assertEquals(":devA_S", objects.get(0).getMeasurementId());
        assertEquals("ON", objects.get(0).getValue());
    }

    @Test
    void enqueueKeepsTheFirstSampleOfEachIntervalAndIgnoresLateOnes() throws Exception {
        DataBuffer dataBuffer = deploy();
        DataSamplingElement quarter = new DataSamplingElement("devA_V", DataSamplingPeriod.FIFTEEN_MINUTES);

        // HOUR + 16 and HOUR + 17 fall in the interval written at HOUR + 15, and 2.0 at the later
        // minute is expected to be dropped.
        await(dataBuffer.asyncEnqueue(HOUR + 16, quarter, 1, DataType.NUMERIC));
        await(dataBuffer.asyncEnqueue(HOUR + 17, quarter, 2, DataType.NUMERIC));
        // In the HOUR + 30 interval, 4.0 at minute 32 is expected to be kept although 3.0 at
        // minute 33 was enqueued first.
        await(dataBuffer.asyncEnqueue(HOUR + 33, quarter, 3, DataType.NUMERIC));
        await(dataBuffer.asyncEnqueue(HOUR + 32, quarter, 4, DataType.NUMERIC));
        // devA_W gets id 2 with its ENUM type, but its one-minute interval at HOUR + 32 is never
        // written, so it is absent from the reads.
        await(dataBuffer.asyncEnqueue(HOUR + 32, new DataSamplingElement("devA_W", DataSamplingPeriod.ONE_MINUTE), 5,
                DataType.ENUM));
        await(dataBuffer.writeIntervalDataToDisk(HOUR + 15));
        await(dataBuffer.writeIntervalDataToDisk(HOUR + 30));

        // Ids are numbered from 1 in the order measures are first enqueued, each line ending with
        // the element and its type.
        assertEquals("1||:devA_V:NUMERIC\n2||:devA_W:ENUM\n", Files.readString(cache.resolve("idsHashMap.ser")));
        assertEquals(List.of("1=1.0"), pairs(await(dataBuffer.getFileManager().read1MinInterval(HOUR + 15))));
        assertEquals(List.of("1=4.0"), pairs(await(dataBuffer.getFileManager().read1MinInterval(HOUR + 30))));
    }

    @Test
    void intervalsAreAppendedToTheHourFileByCallAndByTheMinuteTimer() throws Exception {
        DataBuffer dataBuffer = deploy();
        store(dataBuffer, HOUR + 5, "devA_V", 1.5);

        // Fifteen bytes: the five given bytes, then 1.5 as an eight-byte big-endian double
        // (ByteBuffer's default order), and two zero bytes left at the end.
        ByteBuffer expected = ByteBuffer.allocate(15).put(new byte[] { 0, 60, 5, 0, 1 }).putDouble(1.5);
        assertArrayEquals(expected.array(), Files.readAllBytes(cacheFile(HOUR)));
        // Once stored, the interval is no longer held in memory, so writing it again is expected
        // to fail with this constant's message.
        assertEquals(DataBufferConstants.CANNOT_FIND_INTERVAL_DATA_MSG,
                failure(dataBuffer.writeIntervalDataToDisk(HOUR + 5)));

        await(dataBuffer.asyncEnqueue(HOUR + 6, new DataSamplingElement("devA_V", DataSamplingPeriod.ONE_MINUTE), 2,
                DataType.NUMERIC));
        // Waits up to 95 seconds, more than one minute, for the timer to append the unwritten HOUR
        // + 6 interval and grow the file past 15 bytes.
        long deadline = System.currentTimeMillis() + 95_000;
        while (Files.size(cacheFile(HOUR)) == 15 && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertEquals(List.of("1=2.0"), pairs(await(dataBuffer.getFileManager().read1MinInterval(HOUR + 6))));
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
        // The file ends with the cut line "3||", so id 3 is not counted and the next new id is 2.
        Files.writeString(cache.resolve("idsHashMap.ser"), "1||:devA_V:NUMERIC\n3||");
        DataBuffer dataBuffer = deploy();

        store(dataBuffer, HOUR, "devA_V", 1);
        store(dataBuffer, HOUR + 1, "devB_X", 2);

        // The new entry is appended right after the cut text, giving the line
        // "3||2||:devB_X:NUMERIC".
        assertTrue(Files.readString(cache.resolve("idsHashMap.ser")).endsWith("|2||:devB_X:NUMERIC\n"));
        // Undeploying first lets the next deployment read the ids file afresh.
        await(vertx.undeploy(dataBuffer.deploymentID()));
        DataBuffer restarted = deploy();
        store(restarted, HOUR + 2, "devC_Y", 3);

        // After the restart the next id is expected to be 3, on its own line.
        assertTrue(Files.readString(cache.resolve("idsHashMap.ser")).endsWith("\n3||:devC_Y:NUMERIC\n"));
        List<StorageMeasurementObject> objects = list(await(
                restarted.getStorageMeasurementObjectIterator(ONE_DAY, new RedisPublisherSettings(null))));
        // All three measures are expected to resolve to their names across the restart.
        assertEquals(List.of(":devA_V", ":devB_X", ":devC_Y"),
                objects.stream().map(StorageMeasurementObject::getMeasurementId).collect(Collectors.toList()));
    }

    @Test
    void clearAllDeletesEveryFileAndMovesThePublicationPointToNow() throws Exception {
        Files.writeString(cache.resolve("EnumMap_v1.ser"), "devA_V||1||ON\n");
        DataBuffer dataBuffer = deploy();
        store(dataBuffer, HOUR, "devA_V", 1);
        store(dataBuffer, HOUR + 60, "devA_V", 1);

        await(dataBuffer.clearAll());

        assertEquals(List.of(), await(dataBuffer.getCacheFilesTimeStamps()));
        assertFalse(Files.exists(cache.resolve("idsHashMap.ser")));
        assertFalse(Files.exists(cache.resolve("EnumMap_v1.ser")));
        // Compared in seconds with a 60-second tolerance around the current minute.
        assertEquals(Instant.now().getEpochSecond() / 60 * 60, dataBuffer.getLastPublicationTimestamp(), 60);
    }

    @Test
    void anIdsFileHoldingIdZeroFlushesTheBufferAndRecordsTheFlushInRedis() throws Exception {
        Promise<Boolean> set = Promise.promise();
        // Seeds the Redis flush dates with "100" and waits for the write, so the appended date can
        // be checked.
        redis.nativeHset(DataBuffer.FLUSH_OCCURRENCE, DataBuffer.DATES, "100", set::complete);
        assertTrue(await(set.future()));
        // An id of 0 is expected to make start flush the buffer.
        Files.writeString(cache.resolve("idsHashMap.ser"), "0||:devA_V:NUMERIC\n");
        // An hour file that the flush is expected to delete.
        Files.write(cacheFile(HOUR), new byte[] { 0, 60, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        long start = Instant.now().getEpochSecond();

        DataBuffer dataBuffer = deploy();

        String dates = await(dataBuffer.getFlushOccurrence());
        // Polls for up to 100 × 100 ms until the stored value is no longer the seeded "100".
        for (int i = 0; i < 100 && dates.equals("100"); i++) {
            Thread.sleep(100);
            dates = await(dataBuffer.getFlushOccurrence());
        }
        assertTrue(dates.startsWith("100,"), dates);
        // substring(4) skips "100,", leaving the epoch seconds of the flush, which must not be
        // earlier than the test start.
        assertTrue(Long.parseLong(dates.substring(4)) >= start, dates);
        assertFalse(Files.exists(cacheFile(HOUR)));
        assertFalse(Files.exists(cache.resolve("idsHashMap.ser")));
    }

    @Test
    void deviceDeletionDropsItsEnumTextsAndKeepsItsNextSampleAgain() throws Exception {
        Files.writeString(cache.resolve("EnumMap_v1.ser"), "devA_V||1||ON\ndevB_X||1||OFF\n");
        DataBuffer dataBuffer = deploy();
        DataSamplingElement element = new DataSamplingElement("devA_V", DataSamplingPeriod.ONE_MINUTE);
        await(dataBuffer.asyncEnqueue(HOUR, element, 1, DataType.ENUM));

        dataBuffer.HandleDeviceDeletion("devA");
        // After deletion the same minute accepts a sample again, so both 1.0 and 0.0 are expected
        // under id 1.
        await(dataBuffer.asyncEnqueue(HOUR, element, 0, DataType.ENUM));
        await(dataBuffer.writeIntervalDataToDisk(HOUR));

        assertEquals(List.of("1=1.0", "1=0.0"), pairs(await(dataBuffer.getFileManager().read1MinInterval(HOUR))));
        String enumMap = Files.readString(cache.resolve("EnumMap_v1.ser"));
        assertFalse(enumMap.contains("devA_V"), enumMap);
        // Checked by prefix and suffix, because serialize writes the number as a Double, giving
        // "devB_X||1.0||OFF".
        assertTrue(enumMap.startsWith("devB_X||1") && enumMap.endsWith("||OFF\n"), enumMap);
    }

    @Test
    void movedMeasuresLeaveTheIdMapsAndTheEnumMap() throws Exception {
        Files.writeString(cache.resolve("EnumMap_v1.ser"), "devA_V||1||ON\ndevA_W||1||ON\n");
        DataBuffer dataBuffer = deploy();
        store(dataBuffer, HOUR, "devA_V", 1);
        store(dataBuffer, HOUR, "devA_W", 2);

        // The prefix "devA_" plus the measure "V" selects devA_V only.
        assertTrue(await(dataBuffer.moveDbFiles(List.of("devA_"), List.of("V"))));

        assertEquals("2||:devA_W:NUMERIC\n", Files.readString(cache.resolve("idsHashMap.ser")));
        // devA_W keeps id 2; the remaining ids are not renumbered.
        assertEquals(Map.of(2, ":devA_W:NUMERIC"), dataBuffer.getMeasurementsMappingIdToValueHashMap());
        String enumMap = Files.readString(cache.resolve("EnumMap_v1.ser"));
        assertFalse(enumMap.contains("devA_V"), enumMap);
        assertTrue(enumMap.contains("devA_W"), enumMap);
    }

    @Test
    void processDatabaseBindsMeasuresToTheGroupPeriod() throws Exception {
        DataBuffer dataBuffer = deploy(new SamplerManager(
                Map.of("quarter", DataSamplingPeriod.FIFTEEN_MINUTES, "hour", DataSamplingPeriod.ONE_HOUR)));

        await(dataBuffer.processDatabase("quarter", List.of("devP_V", "devP_W")));
        // A later binding replaces the earlier one, so devP_W ends at 60 minutes.
        await(dataBuffer.processDatabase("hour", List.of("devP_W")));

        Map<String, Integer> periods = await(SamplingUtilities.getMapMeasurementsSamplingPeriod());
        assertEquals(15, periods.get("devP_V"));
        assertEquals(60, periods.get("devP_W"));
    }

    @Test
    void processDatabaseRefusesMissingParametersAndUnknownGroups() throws Exception {
        DataBuffer dataBuffer = deploy(new SamplerManager(Map.of("quarter", DataSamplingPeriod.FIFTEEN_MINUTES)));

        assertEquals("Missing parameters or group does not exist: quarter",
                failure(dataBuffer.processDatabase("quarter", Collections.emptyList())));
        assertEquals("Missing parameters or group does not exist: quarter",
                failure(dataBuffer.processDatabase("quarter", null)));
        assertEquals("Missing parameters or group does not exist: null",
                failure(dataBuffer.processDatabase(null, List.of("devR_V"))));
        assertEquals("Missing parameters or group does not exist: hour",
                failure(dataBuffer.processDatabase("hour", List.of("devR_V"))));
        // None of the refused calls bound anything.
        assertFalse(await(SamplingUtilities.getMapMeasurementsSamplingPeriod()).containsKey("devR_V"));
    }

    @Test
    void theForumServiceHandsItsSamplerManagerToProcessDatabase() throws Exception {
        DataBuffer dataBuffer = deploy(new SamplerManager(Map.of("quarter", DataSamplingPeriod.FIFTEEN_MINUTES)));

        // The returned service is a SamplerForumServiceImpl, and its SamplerManager replaces the
        // deployed one for processDatabase.
        assertInstanceOf(SamplerForumServiceImpl.class,
                dataBuffer.buildCompatibleForumService(redis, new SamplerManager(Map.of("hour", DataSamplingPeriod.ONE_HOUR))));

        await(dataBuffer.processDatabase("hour", List.of("devF_V")));
        assertEquals(60, await(SamplingUtilities.getMapMeasurementsSamplingPeriod()).get("devF_V"));
        // "quarter" belonged only to the replaced manager, so it is now unknown.
        assertTrue(failure(dataBuffer.processDatabase("quarter", List.of("devF_V"))).startsWith("Missing parameters"));
    }
}
