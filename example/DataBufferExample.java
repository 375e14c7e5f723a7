// Deploys the data buffer as the bridge does and runs samples from standard input through it:
// enqueue, write to disk, dequeue for publication, mark published.
// Input, a sample a line: <epoch minute> <forum local id> <DataSamplingPeriod name> <value>
import com.se.gxl.forum.mqtt.healthstate.HealthState;
import com.se.iotbridge.database.RedisDatabase;
import com.se.iotbridge.database.RedisPublisherSettings;
import com.se.iotbridge.databuffer.DataBuffer;
import com.se.iotbridge.databuffer.interfaces.AppendApi;
import com.se.iotbridge.publisher.measure.StorageMeasurementObject;
import com.se.iotbridge.sampler.SamplerManager;
import com.se.iotbridge.sampler.model.DataSamplingElement;
import com.se.iotbridge.sampler.model.DataSamplingPeriod;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Runs a whole store-and-publish cycle in one process, blocking the main thread on each future so
 * every step sees the previous one's files and state.
 */
public class DataBufferExample {

    public static void main(String[] args) throws Exception {
        // Without a cache folder argument the run stops with exit status 2 before anything is
        // created.
        if (args.length < 1) {
            System.err.println("usage: DataBufferExample <cache folder> [redis connection string]");
            System.exit(2);
        }
        // The folder is created and registered before the buffer is built or deployed, since
        // EnumMapper resolves its file under DataBuffer's cache path.
        Files.createDirectories(Paths.get(args[0]));
        DataBuffer.setTestPath(args[0]);
        Vertx vertx = Vertx.vertx();
        // Without a second argument the local default Redis port is used.
        RedisDatabase redis = new RedisDatabase(vertx, args.length > 1 ? args[1] : "redis://localhost:6379");
        DataBuffer dataBuffer = new DataBuffer();
        dataBuffer.setRedisClient(redis);
        dataBuffer.setHealthState(new HealthState());
        // The SamplerManager is built from an empty map, so no sampling group exists and no
        // measure is bound to a period.
        dataBuffer.buildCompatibleForumService(redis, new SamplerManager(Map.of()));
        // Samples are enqueued only after deployment completes, so the started buffer has already
        // loaded its id and enum maps.
        await(vertx.deployVerticle(dataBuffer));

        // The TreeSet drops repeated interval starts and iterates in ascending order, so intervals
        // are written oldest first.
        TreeSet<Long> intervals = new TreeSet<>();
        // Starts at -1 so any non-negative input minute replaces it; with no input it stays -1 and
        // the publication point passed below is -60.
        long newestMinute = -1;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] fields = line.trim().split("\\s+");
            // Blank lines and lines without exactly four whitespace-separated fields are skipped;
            // a non-numeric minute or value, or an unknown period name, throws and ends the run.
            if (fields.length != 4) {
                continue;
            }
            long minute = Long.parseLong(fields[0]);
            DataSamplingPeriod period = DataSamplingPeriod.valueOf(fields[2]);
            await(dataBuffer.asyncEnqueue(minute, new DataSamplingElement(fields[1], period),
                    Double.parseDouble(fields[3]), AppendApi.DataType.NUMERIC));
            // Floors the minute to the start of its period, e.g. minute 1000 with FIFTEEN_MINUTES
            // gives 1000 / 15 = 66, times 15 = 990.
            intervals.add(minute / period.getMinutes() * period.getMinutes());
            newestMinute = Math.max(newestMinute, minute);
        }
        // Each interval's write is awaited before the next starts, and a failed write is turned
        // into null so the loop goes on.
        for (long interval : intervals) {
            // An interval whose samples were all ignored has nothing to write.
            dataBuffer.writeIntervalDataToDisk(interval).toCompletionStage().toCompletableFuture()
                    .exceptionally(failure -> null).get();
        }

        // A window of 24 * 60 = 1440 minutes with no publisher format, so samples come out file by
        // file rather than grouped.
        Iterator<StorageMeasurementObject> objects = await(
                dataBuffer.getStorageMeasurementObjectIterator(24 * 60, new RedisPublisherSettings(null)));
        while (objects.hasNext()) {
            StorageMeasurementObject object = objects.next();
            // The offset is in milliseconds from the reference timestamp, which is in epoch
            // seconds.
            System.out.println(object.getMeasurementId() + " " + object.getValue() + " " + object.getOffset() + " "
                    + object.getReferenceTimeStamp() + " " + object.isLastElementOfFile());
        }
        // Minutes are multiplied by 60 because the publication point is in epoch seconds; marking
        // up to the newest input minute publishes everything just dequeued.
        await(dataBuffer.setLastPublicationTimestamp(newestMinute * 60));
        // Both queries run after publication, so they show the state left once the published data
        // is dropped.
        System.out.println("hasMoreData " + await(dataBuffer.hasMoreData()));
        System.out.println("flushOccurrence " + await(dataBuffer.getFlushOccurrence()));
        // Closing Vert.x ends its threads so the JVM can exit.
        await(vertx.close());
    }

    /**
     * Blocks until the future completes; a failed future surfaces here as an ExecutionException
     * thrown out of main.
     */
    private static <T> T await(Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get();
    }
}
