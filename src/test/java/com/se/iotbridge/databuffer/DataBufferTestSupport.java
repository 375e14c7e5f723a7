/*
 * Shared fixture for the data-buffer tests. Before each test it takes the Vert.x instance injected
 * by VertxExtension, opens a RedisDatabase on REDIS_URL and points DataBuffer at a fresh temporary
 * folder, so that deploy can wire up and start a DataBuffer against them. The static helpers block
 * on Vert.x futures for up to 20 seconds and turn a failed future into a thrown exception or its
 * message. They also render raw key/value buffers and iterators as lists for assertions.
 */
package com.se.iotbridge.databuffer;

import com.se.gxl.forum.mqtt.healthstate.HealthState;
import com.se.iotbridge.database.RedisDatabase;
import com.se.iotbridge.databuffer.interfaces.AppendApi;
import com.se.iotbridge.publisher.measure.StorageMeasurementObject;
import com.se.iotbridge.sampler.SamplerManager;
import com.se.iotbridge.sampler.model.DataSamplingElement;
import com.se.iotbridge.sampler.model.DataSamplingPeriod;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.junit5.VertxExtension;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Deploys a DataBuffer as the bridge does, on a temporary cache folder and the Redis at REDIS_URL.
 */
@ExtendWith(VertxExtension.class)
abstract class DataBufferTestSupport {
    /**
     * Falls back to a local Redis on the default port when the environment variable is unset.
     */
    static final String REDIS_URL = System.getenv().getOrDefault("REDIS_URL", "redis://localhost:6379");
    /** The start of the hour three hours ago, in epoch minutes: well before the current minute. */
    static final long HOUR = Instant.now().getEpochSecond() / 3600 * 60 - 180;
    static final int ONE_DAY = 24 * 60;

    @TempDir
    Path cache;
    Vertx vertx;
    RedisDatabase redis;
    /**
     * One health state per test instance, shared with whatever the tests build, so that assertions
     * can read what the code under test set.
     */
    final HealthState healthState = new HealthState();

    @BeforeEach
    void setUpVertx(Vertx vertx) {
        this.vertx = vertx;
        this.redis = new RedisDatabase(vertx, REDIS_URL);
        // Must run before deploy so that the buffer writes its cache files under this test's
        // temporary folder.
        DataBuffer.setTestPath(cache.toString());
    }

    DataBuffer deploy() throws Exception {
        // An empty map, so no sampling elements are configured.
        return deploy(new SamplerManager(Map.of()));
    }

    DataBuffer deploy(SamplerManager samplerManager) throws Exception {
        DataBuffer dataBuffer = new DataBuffer();
        dataBuffer.setRedisClient(redis);
        dataBuffer.setHealthState(healthState);
        dataBuffer.buildCompatibleForumService(redis, samplerManager);
        // The collaborators are set first because deployVerticle starts the buffer; await rethrows
        // any failure to start.
        await(vertx.deployVerticle(dataBuffer));
        return dataBuffer;
    }

    /** Enqueues a numeric sample of a 1-minute measure and writes its interval to disk. */
    static void store(DataBuffer dataBuffer, long minute, String forumId, double value) throws Exception {
        await(dataBuffer.asyncEnqueue(minute, new DataSamplingElement(forumId, DataSamplingPeriod.ONE_MINUTE), value,
                AppendApi.DataType.NUMERIC));
        // Writing the minute's interval at once means the sample is on disk when this returns, not
        // just queued.
        await(dataBuffer.writeIntervalDataToDisk(minute));
    }

    /** The path of the cache file of that minute's hour, its folder created. */
    Path cacheFile(long minute) throws Exception {
        // createDirectories does nothing if the hour folder already exists, so repeated calls are
        // harmless.
        Path folder = Files.createDirectories(cache.resolve(FileManager.getSubDirName(minute)));
        return folder.resolve(FileManager.getCacheFileName(minute));
    }

    /** Key/value pairs as "key=value". */
    static List<String> pairs(Buffer data) {
        List<String> pairs = new ArrayList<>();
        // Each record is a short key followed by a double value; a buffer holding one record with
        // key 1 and value 3.0 gives ["1=3.0"].
        for (int index = 0; index < data.length(); index += BytesKeyValuePairs.getKeyValueSize()) {
            pairs.add(data.getShort(index) + "=" + data.getDouble(index + BytesKeyValuePairs.KEY_SIZE));
        }
        return pairs;
    }

    static List<StorageMeasurementObject> list(Iterator<StorageMeasurementObject> iterator) {
        List<StorageMeasurementObject> objects = new ArrayList<>();
        iterator.forEachRemaining(objects::add);
        return objects;
    }

    static <T> T await(Future<T> future) throws Exception {
        try {
            // Blocks the test thread for up to 20 seconds; a future still pending after that
            // raises TimeoutException.
            return future.toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the failure so tests see the exception the future failed with, not the
            // ExecutionException wrapper.
            throw (Exception) e.getCause();
        }
    }

    /** The message the future fails with. */
    static String failure(Future<?> future) throws Exception {
        try {
            future.toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause().getMessage();
        }
        // Reached only when the future completed successfully, which is itself a test failure for
        // this helper.
        throw new AssertionError("the future succeeded");
    }
}
