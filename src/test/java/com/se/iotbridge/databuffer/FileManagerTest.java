/*
 * Exercises FileManager directly on the per-test cache folder. The tests cover writing single
 * key/value records per minute and reading them back per hour or per minute. They also cover the
 * rejection of malformed buffers and files, and how the free-space thresholds drive the shared
 * health state and the removal of cache files.
 */
package com.se.iotbridge.databuffer;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileManagerTest extends DataBufferTestSupport {
    private FileManager fileManager;

    @BeforeEach
    void setUpFileManager() {
        fileManager = new FileManager(cache.toString(), vertx, healthState);
        // With both thresholds at zero, writes neither warn nor fail; the last test raises them
        // one at a time.
        fileManager.setFifoThreshold(0);
        fileManager.setFifoWarnThreshold(0);
    }

    private Future<Void> write(long minute, int key, double value) {
        Promise<Void> written = Promise.promise();
        // One record: a 2-byte short key and an 8-byte double value, written to the cache file of
        // that minute's hour.
        fileManager.writeToDisk(minute, Buffer.buffer().appendShort((short) key).appendDouble(value), written);
        return written.future();
    }

    @Test
    void anHourReadsBackByMinuteWithTheBlocksOfAMinuteInOrder() throws Exception {
        // Minutes are written out of order and minute 5 gets two blocks, to check that reads sort
        // by minute but keep each minute's blocks in write order.
        await(write(HOUR + 7, 1, 3));
        await(write(HOUR + 5, 1, 1));
        await(write(HOUR + 5, 2, 2));

        Map<Byte, Buffer> hour = await(fileManager.read1HourInterval(HOUR));

        assertEquals(Map.of((byte) 5, List.of("1=1.0", "2=2.0"), (byte) 7, List.of("1=3.0")),
                hour.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> pairs(e.getValue()))));
        // Keys are minute offsets within the hour, and the map iterates them in ascending order, 5
        // before 7.
        assertEquals(List.of((byte) 5, (byte) 7), List.copyOf(hour.keySet()));
        assertEquals(List.of("1=1.0", "2=2.0"), pairs(await(fileManager.read1MinInterval(HOUR + 5))));
        // A minute with no data reads as an empty buffer, not as a failure.
        assertEquals(0, await(fileManager.read1MinInterval(HOUR + 6)).length());
    }

    @Test
    void malformedDataFailsToWriteOrToRead() throws Exception {
        Promise<Void> written = Promise.promise();
        // Fifteen bytes is not a whole number of 10-byte records; an empty buffer is rejected too.
        fileManager.writeToDisk(HOUR, Buffer.buffer(new byte[15]), written);
        assertEquals("invalid buffer size. key/value length bad.", failure(written.future()));
        Promise<Void> empty = Promise.promise();
        fileManager.writeToDisk(HOUR, Buffer.buffer(), empty);
        assertEquals("invalid buffer size. key/value length bad.", failure(empty.future()));
        // Rejected writes leave no cache file behind.
        assertFalse(Files.exists(cacheFile(HOUR)));

        Files.write(cacheFile(HOUR), new byte[] { 0, 60, 1, 0, 1, 1, 2, 3 });
        // The same damaged file fails both the hour read and the read of a single minute in that
        // hour.
        assertEquals("incomplete key/value data", failure(fileManager.read1HourInterval(HOUR)));
        assertEquals("incomplete key/value data", failure(fileManager.read1MinInterval(HOUR + 1)));
        Files.write(cacheFile(HOUR), new byte[] { 0, 60, 1, 0, 0 });
        assertEquals("Wrong intervals in file", failure(fileManager.read1HourInterval(HOUR)));
    }

    @Test
    void writesWatchTheFreeSpaceOfThePartition() throws Exception {
        // A warn threshold of 100 sets the health state to warning even though the write itself
        // succeeds.
        fileManager.setFifoWarnThreshold(100);
        await(write(HOUR, 1, 1));
        assertFalse(healthState.isOk());

        fileManager.setFifoWarnThreshold(0);
        // HOUR + 60 falls in the next hour, so this write goes to a second cache file.
        await(write(HOUR + 60, 1, 2));
        assertTrue(healthState.isOk());

        fileManager.setFifoThreshold(100);
        // With the hard threshold raised, the write fails and none of the three hour files is
        // left.
        assertEquals("Failed to find the oldest cachefile.", failure(write(HOUR + 120, 1, 3)));
        assertFalse(Files.exists(cacheFile(HOUR)) || Files.exists(cacheFile(HOUR + 60)) || Files.exists(cacheFile(HOUR + 120)));
    }
}
