/*
 * Exercises DataBuffer's dequeue side: samples stored through the support class are read back with
 * getStorageMeasurementObjectIterator, then marked published with setLastPublicationTimestamp. The
 * tests pin down the window after the publication point and before the current minute, the limit
 * of 24 files per dequeue, enum texts and ids containing ';', CSV grouping by device and period,
 * and the deletion of published, corrupted and oversized cache files. They expect a dequeued file
 * not to be handed out again until resetDequeueData, so several tests reset before dequeueing a
 * second time.
 */
package com.se.iotbridge.databuffer;

import com.se.iotbridge.database.RedisPublisherSettings;
import com.se.iotbridge.databuffer.interfaces.AppendApi.DataType;
import com.se.iotbridge.publisher.measure.StorageMeasurementObject;
import com.se.iotbridge.sampler.SamplerManager;
import com.se.iotbridge.sampler.model.DataSamplingElement;
import com.se.iotbridge.sampler.model.DataSamplingPeriod;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataBufferDequeueTest extends DataBufferTestSupport {
    /**
     * A null format dequeues file by file; the "CSV" format is expected to hand out one group of
     * measures per device and sampling period.
     */
    private static final RedisPublisherSettings NO_FORMAT = new RedisPublisherSettings(null);
    private static final RedisPublisherSettings CSV = new RedisPublisherSettings("CSV");

    /**
     * Flattens every field into one string per object, so a single assertEquals checks ids,
     * values, offsets, references and last-of-file flags in order.
     */
    private static List<String> describe(List<StorageMeasurementObject> objects) {
        return objects.stream().map(o -> o.getMeasurementId() + " " + o.getValue() + " " + o.getOffset() + " "
                + o.getReferenceTimeStamp() + " " + o.isLastElementOfFile()).collect(Collectors.toList());
    }

    /**
     * A set, because the order within a CSV group is not asserted.
     */
    private static Set<String> ids(List<StorageMeasurementObject> objects) {
        return objects.stream().map(StorageMeasurementObject::getMeasurementId).collect(Collectors.toSet());
    }

    @Test
    void dequeueHandsOutTheBufferedSamplesFileByFile() throws Exception {
        DataBuffer dataBuffer = deploy();
        // An empty buffer is expected to fail the dequeue with a message containing "databuffer is
        // empty" rather than return an empty iterator.
        assertTrue(failure(dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, NO_FORMAT)).contains("databuffer is empty"));
        store(dataBuffer, HOUR + 1, "devA_V", 1);
        store(dataBuffer, HOUR + 1, "devA_W", 2);
        store(dataBuffer, HOUR + 61, "devA_V", 3);

        List<StorageMeasurementObject> objects = list(await(dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, NO_FORMAT)));

        // Every object carries the first file's reference, HOUR * 60 seconds; offsets count
        // milliseconds from it, so HOUR + 1 gives 60000 and HOUR + 61 gives 61 * 60000 = 3660000.
        long reference = HOUR * 60;
        // The last-of-file flag is true on devA_W, the last sample of the first file, and on 3.0,
        // the only sample of the second.
        assertEquals(List.of(
                ":devA_V 1.0 60000 " + reference + " false",
                ":devA_W 2.0 60000 " + reference + " true",
                ":devA_V 3.0 3660000 " + reference + " true"), describe(objects));
    }

    @Test
    void enumValuesBecomeTheirTextAndComplexIdsGetTheirFirstPart() throws Exception {
        // Written before deploy so start loads the text "ON" for value 1 of devA_E.
        Files.writeString(cache.resolve("EnumMap_v1.ser"), "devA_E||1||ON\n");
        DataBuffer dataBuffer = deploy();
        DataSamplingElement enumElement = new DataSamplingElement("devA_E", DataSamplingPeriod.ONE_MINUTE);
        await(dataBuffer.asyncEnqueue(HOUR + 1, enumElement, 1, DataType.ENUM));
        await(dataBuffer.asyncEnqueue(HOUR + 2, enumElement, 2, DataType.ENUM));
        await(dataBuffer.writeIntervalDataToDisk(HOUR + 1));
        // Each one-minute interval is written separately; value 2 has no text, so getMappingString
        // falls back to String.valueOf(2.0), which is "2.0".
        await(dataBuffer.writeIntervalDataToDisk(HOUR + 2));
        // The expected ids show "devA_a;DTb" handed out as ":devA_a;DTb#a", "devA_DTc;d;e" as
        // ":devA_DTc;d;e#d", and "devA_DTf", which has no ';', unchanged.
        store(dataBuffer, HOUR + 3, "devA_a;DTb", 3);
        store(dataBuffer, HOUR + 3, "devA_DTc;d;e", 4);
        store(dataBuffer, HOUR + 3, "devA_DTf", 5);

        List<StorageMeasurementObject> objects = list(await(dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, NO_FORMAT)));

        assertEquals(List.of(":devA_E ON", ":devA_E 2.0", ":devA_a;DTb#a 3.0", ":devA_DTc;d;e#d 4.0", ":devA_DTf 5.0"),
                objects.stream().map(o -> o.getMeasurementId() + " " + o.getValue()).collect(Collectors.toList()));
    }

    @Test
    void csvDequeueHandsOutOneGroupPerDeviceAndPeriodAndDeletesFilesOnceAllArePublished() throws Exception {
        DataBuffer dataBuffer = deploy(new SamplerManager(
                Map.of("minute", DataSamplingPeriod.ONE_MINUTE, "quarter", DataSamplingPeriod.FIFTEEN_MINUTES)));
        // Binds V and W to one minute and X to fifteen minutes; devI_Unbound belongs to no group
        // and appears in neither expected group.
        await(dataBuffer.processDatabase("minute", List.of("devG_V", "devG_W")));
        await(dataBuffer.processDatabase("quarter", List.of("devG_X")));
        store(dataBuffer, HOUR + 1, "devG_V", 1);
        store(dataBuffer, HOUR + 1, "devG_W", 2);
        store(dataBuffer, HOUR + 1, "devG_X", 3);
        store(dataBuffer, HOUR + 1, "devI_Unbound", 4);

        Set<String> first = ids(list(await(dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, CSV))));
        // After the first group is published the hour file must remain, since the other group has
        // not been handed out yet.
        await(dataBuffer.setLastPublicationTimestamp((HOUR + 1) * 60));
        assertTrue(Files.exists(cacheFile(HOUR)), "a group is still pending");
        Set<String> second = ids(list(await(dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, CSV))));
        await(dataBuffer.setLastPublicationTimestamp((HOUR + 1) * 60));

        // Comparing a set of sets leaves the order in which the two groups come out unasserted.
        assertEquals(Set.of(Set.of(":devG_V", ":devG_W"), Set.of(":devG_X")), Set.of(first, second));
        assertFalse(Files.exists(cacheFile(HOUR)));
    }

    @Test
    void publishingMovesThePublicationPointForwardAndDeletesPublishedHours() throws Exception {
        DataBuffer dataBuffer = deploy();
        store(dataBuffer, HOUR + 1, "devA_V", 1);
        store(dataBuffer, HOUR + 61, "devA_V", 2);
        store(dataBuffer, HOUR + 62, "devA_V", 3);
        // Drains the iterator so both files count as dequeued before publication.
        list(await(dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, NO_FORMAT)));

        await(dataBuffer.setLastPublicationTimestamp((HOUR + 61) * 60));
        // An earlier publication timestamp is expected to leave the point at (HOUR + 61) * 60.
        await(dataBuffer.setLastPublicationTimestamp(HOUR * 60));

        assertEquals((HOUR + 61) * 60, dataBuffer.getLastPublicationTimestamp());
        assertFalse(Files.exists(cacheFile(HOUR)));
        // The second hour file is expected to be gone too, although its HOUR + 62 sample lies
        // after the publication point.
        assertFalse(Files.exists(cacheFile(HOUR + 60)));
        store(dataBuffer, HOUR + 121, "devA_V", 4);
        assertTrue(await(dataBuffer.hasMoreData()));
        // The new sample is reported by hasMoreData but comes out only after the dequeue state is
        // reset.
        dataBuffer.resetDequeueData();
        assertEquals(List.of(":devA_V 4.0"),
                list(await(dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, NO_FORMAT))).stream()
                        .map(o -> o.getMeasurementId() + " " + o.getValue()).collect(Collectors.toList()));
        await(dataBuffer.setLastPublicationTimestamp((HOUR + 121) * 60));
        assertFalse(await(dataBuffer.hasMoreData()));
    }

    @Test
    void anHourCutByTheDurationIsKeptUntilItsRestIsDequeued() throws Exception {
        DataBuffer dataBuffer = deploy();
        store(dataBuffer, HOUR + 1, "devA_V", 1);
        store(dataBuffer, HOUR + 61, "devA_V", 2);
        store(dataBuffer, HOUR + 100, "devA_V", 3);
        // Of the three samples, the 90-minute window is expected to hand out two.
        assertEquals(2, list(await(dataBuffer.getStorageMeasurementObjectIterator(90, NO_FORMAT))).size());

        await(dataBuffer.setLastPublicationTimestamp((HOUR + 61) * 60));

        // The first hour file is deleted, while the one holding the undequeued HOUR + 100 sample
        // is kept for the next dequeue.
        assertFalse(Files.exists(cacheFile(HOUR)));
        dataBuffer.resetDequeueData();
        assertEquals(List.of("3.0"), list(await(dataBuffer.getStorageMeasurementObjectIterator(90, NO_FORMAT)))
                .stream().map(o -> String.valueOf(o.getValue())).collect(Collectors.toList()));
    }

    @Test
    void dequeueTakesOnlyTheWindowAfterThePublicationPointBeforeTheCurrentMinute() throws Exception {
        DataBuffer dataBuffer = deploy();
        store(dataBuffer, HOUR + 1, "devA_V", 1);
        store(dataBuffer, HOUR + 2, "devA_V", 2);
        store(dataBuffer, HOUR + 3, "devA_V", 3);
        store(dataBuffer, HOUR + 5, "devA_V", 5);
        // The current minute plus one lies in the future, so no dequeue in this test should return
        // the value 9.
        long nextMinute = Instant.now().getEpochSecond() / 60 + 1;
        store(dataBuffer, nextMinute, "devA_V", 9);
        await(dataBuffer.setLastPublicationTimestamp((HOUR + 2) * 60));

        // Only 3.0 is expected: its offset is 3 * 60000 = 180000 ms from HOUR * 60, and it is
        // flagged last of its file although 5.0 shares that file.
        assertEquals(List.of(":devA_V 3.0 180000 " + HOUR * 60 + " true"),
                describe(list(await(dataBuffer.getStorageMeasurementObjectIterator(4, NO_FORMAT)))));
        dataBuffer.resetDequeueData();
        assertEquals(List.of("3.0", "5.0"), list(await(dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, NO_FORMAT)))
                .stream().map(o -> String.valueOf(o.getValue())).collect(Collectors.toList()));
    }

    @Test
    void aCorruptedCacheFileFailsTheDequeueAndIsDeleted() throws Exception {
        DataBuffer dataBuffer = deploy();
        Files.write(cacheFile(HOUR), new byte[] { 0, 60, 1, 0, 1, 1, 2, 3 });

        // The whole failure message is expected to be exactly this text.
        assertEquals("incomplete key/value data", failure(dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, NO_FORMAT)));

        // The unreadable file is expected to be removed as part of the failed dequeue.
        assertFalse(Files.exists(cacheFile(HOUR)));
    }

    @Test
    void aPublicationDequeuesAtMost24Files() throws Exception {
        DataBuffer dataBuffer = deploy();
        for (int hour = 0; hour < 25; hour++) {
            // Writes 25 separate files, one sample each, from HOUR back to HOUR - 1440 in
            // 60-minute steps.
            store(dataBuffer, HOUR - 60 * hour, "devA_V", hour);
        }

        // All 25 fit in the two-day window, but only 24 are expected to be handed out.
        assertEquals(24, list(await(dataBuffer.getStorageMeasurementObjectIterator(2 * ONE_DAY, NO_FORMAT))).size());

        assertFalse(await(dataBuffer.hasMoreData()));
        assertTrue(failure(dataBuffer.getStorageMeasurementObjectIterator(2 * ONE_DAY, NO_FORMAT)).contains("databuffer is empty"));
        dataBuffer.resetDequeueData();
        // After the reset, the file left out of the 24 makes hasMoreData true again.
        assertTrue(await(dataBuffer.hasMoreData()));
    }

    @Test
    void aDequeueReadsFilesUpToTheSizeCapAndDeletesOversizedOnes() throws Exception {
        DataBuffer dataBuffer = deploy();
        // Zero-filled files of these sizes on each side of the stored hour: the larger one is
        // expected to be deleted, the smaller one kept and skipped.
        Files.write(cacheFile(HOUR - 60), new byte[300187]);
        store(dataBuffer, HOUR + 1, "devA_V", 1);
        Files.write(cacheFile(HOUR + 60), new byte[300186 - 15]);

        // The reference is the deleted file's (HOUR - 60) * 60, so the stored sample's offset is
        // 61 * 60000 = 3660000 ms.
        assertEquals(List.of(":devA_V 1.0 3660000 " + (HOUR - 60) * 60 + " true"),
                describe(list(await(dataBuffer.getStorageMeasurementObjectIterator(ONE_DAY, NO_FORMAT)))));

        // Polls for up to 50 × 100 ms, since the deletion is not expected to be finished when the
        // dequeue's future completes.
        for (int i = 0; i < 50 && Files.exists(cacheFile(HOUR - 60)); i++) {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(cacheFile(HOUR - 60)));
        assertTrue(Files.exists(cacheFile(HOUR + 60)));
    }
}
