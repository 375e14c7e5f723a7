/*
 * Buffers sampled measurement values in memory per time interval and periodically writes each
 * interval's entries to disk through a FileManager. asyncEnqueue turns a forum ID and data type
 * into a short numeric measurement id, remembered in two in-memory maps and appended to an id
 * file, then adds the value to the queue of its interval. A timer set at start fires about 30
 * seconds past each minute and moves every non-empty interval queue to disk, putting the queue
 * back in the map if the write fails. Reading back for publication is handed to DataBufferDequeue,
 * and clearAll flushes all cache files, resets publication state and empties the id mappings.
 */
package com.se.iotbridge.databuffer;

import com.se.gxl.app.log.Logger;
import com.se.gxl.app.log.LoggerFactory;
import com.se.gxl.forum.mqtt.healthstate.HealthState;
import com.se.gxl.forum.service.ForumService;
import com.se.iotbridge.database.RedisDatabase;
import com.se.iotbridge.database.RedisPublisherSettings;
import com.se.iotbridge.databuffer.interfaces.AppendApi;
import com.se.iotbridge.enummapper.EnumMapper;
import com.se.iotbridge.forum.ForumServiceUtility;
import com.se.iotbridge.forum.sampling.SamplerForumServiceImpl;
import com.se.iotbridge.historization.export.web.router.ITimeSeriesDataExporter;
import com.se.iotbridge.publisher.measure.MeasurementPoint;
import com.se.iotbridge.publisher.measure.StorageMeasurementObject;
import com.se.iotbridge.sampler.SamplerManager;
import com.se.iotbridge.sampler.model.DataSamplingElement;
import com.se.iotbridge.sampler.model.DataSamplingPeriod;

import forum.model.historization.MigrationStatus;

import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.file.AsyncFile;
import io.vertx.core.file.OpenOptions;
import io.vertx.core.parsetools.RecordParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class DataBuffer extends AbstractTimeSeriesStorage {
    public static final int MAXIMUM_PUBLICATION_BLOCK = 24;

    /**
     * Name of the id file in the cache directory; each line is "id||:forumID:dataType", appended
     * when a new id is issued and rewritten whole when measurements are removed.
     */
    protected static final String SERIALIZED_FILE_NAME = "idsHashMap.ser";


    private static final Logger LOGGER = LoggerFactory.getLogger(DataBuffer.class);

    public static final String DEVICE_PATH = "/var/time-series/";
    private static final String DEFAULT_TEST_PATH = ".";

    /**
     * Redis hash key and field under which automaticFlush records, as comma-separated epoch
     * seconds, each time it emptied the buffer.
     */
    public static final String FLUSH_OCCURRENCE = "_flush_occurrence_";
    public static final String DATES = "dates";


    /**
     * Cache directory used off-device; getCachePath falls back to it unless the CPU architecture
     * starts with "arm" or forceVar is set.
     */
    private static String testPath = DEFAULT_TEST_PATH;

    /**
     * Maps a truncated interval timestamp to the queue of entries collected for that interval;
     * writeIntervalDataToDisk removes a queue before writing and puts it back on failure.
     */
    private final ConcurrentMap<Long,BufferedQueue> intervals;
    /**
     * The two maps are kept as inverses of each other: key string to id and id to key string. They
     * are changed together under the lock on the first map, except in the file loaders.
     */
    protected final Map<String, Integer> measurementsMappingValueToIdHashMap = new HashMap<>();
    protected final Map<Integer, String> measurementsMappingIdToValueHashMap = new HashMap<>();
    /**
     * Last id handed out; getMeasurementID issues the next one by incrementing it, and
     * readHashFile sets it to the largest id read from the file.
     */
    private final AtomicInteger idIndex = new AtomicInteger(0);
    private final DataBufferDequeue dataBufferDequeue;
    private FileManager fileManager;
    /**
     * Largest id seen by readHashFile so far, also used when parsing stops early.
     */
    private int maxDeserializedID = 0;
    private HealthState healthState;
    /**
     * Stays at -1 until setFirstPublicationTimestamp is called;
     * getInitialMeasurementRecordTimeStamp multiplies it by 60.
     */
    private long firstPublicationTimestamp = -1;
    private SamplerManager samplerManager;
    private RedisDatabase redisClient;

    /**
     * Last interval that accepted a sample for each measurement id, used by computeMeasurementID
     * to keep at most one value per measure and interval.
     */
    private Map<Short, Long> lastIntervalByMeasureId = new ConcurrentHashMap<>();

    /**
     * The enum mapper is created before init() runs the enum mapping load, and the dequeue helper
     * receives this instance so it can read the maps and file manager.
     */
    public DataBuffer() {

        intervals = new ConcurrentHashMap<>();
        idIndex.set(0);
        dataBufferDequeue = new DataBufferDequeue(this);
        this.enumMapper = new EnumMapper();
        init();
    }

    private void init() {
        deserializeEnumNumericMappingFile();
    }

    @Override
    public void setHealthState(HealthState healthState) {
        this.healthState = healthState;
    }

    @Override
    public void setRedisClient(RedisDatabase redisClient) {
        this.redisClient = redisClient;
    }

    /**
     * Overrides the id counter, so the next issued id is id + 1.
     */
    public void setId(int id) {
        this.idIndex.set(id);
    }

    /**
     * Deletion is a no-op in this storage and always succeeds.
     */
    @Override
    public Future<Void> deleteDatabase(String fullFilePath) {
        return Future.succeededFuture();
    }


    public FileManager getFileManager() {
        return fileManager;
    }

    public static void setTestPath(String path) {
        testPath = path;
    }

    /**
     * Flushes every cache file, issuing the flushes in ascending timestamp order and waiting for
     * all with join, so one failure does not stop the others.
     */
    @Override
    public Future<Void> clearAll() {
        return getCacheFilesTimeStamps()
                .compose(timestampsList -> timestampsList.isEmpty() ?
                        Future.succeededFuture() :
                        CompositeFuture.join(timestampsList.stream().sorted().map(this::asyncFlushFile)
                                .collect(Collectors.toList())))
                .eventually(complete -> {
                    // Both eventually steps run whether the flushes succeeded or not, so
                    // publication timestamps and id mappings are reset even after a failed flush;
                    // the failure is still logged and returned.
                    dataBufferDequeue.resetLastPublicationTimestampFiles();
                    return Future.succeededFuture();
                })
                .eventually(complete -> { cleanupMaps(); return Future.succeededFuture(); })
                .onSuccess(success -> LOGGER.info("Successfully flush all data in data-buffer"))
                .onFailure(fail -> LOGGER.error("Failed to clear database files", fail))
                .mapEmpty();
    }

    /**
     * The id maps are cleared only when the id file exists; the enum map is cleaned in every case.
     */
    private void cleanupMaps() {
        if(Paths.get(getCachePath(false) + "/" + SERIALIZED_FILE_NAME).toFile().exists())
            try {
                LOGGER.debug("Flush " + SERIALIZED_FILE_NAME);
                measurementsMappingValueToIdHashMap.clear();
                measurementsMappingIdToValueHashMap.clear();
                Files.delete(Paths.get(getCachePath(false) + "/" + SERIALIZED_FILE_NAME));
            } catch (IOException e) {
                LOGGER.error("Fail to delete " + SERIALIZED_FILE_NAME, e);
            }
        LOGGER.debug("Flush EnumMap_v1.ser");
        this.enumMapper.cleanupEnumMap();
    }

    @Override
    public ForumService buildCompatibleForumService(RedisDatabase redis, SamplerManager samplerManager) {
        this.samplerManager = samplerManager;
        return new SamplerForumServiceImpl(redis, samplerManager);
    }


    /**
     * Adapts the callback of FileManager.getCacheFileKeys to a future; on failure only the cause's
     * message is kept.
     */
    public Future<List<Long>> getCacheFilesTimeStamps() {
        Promise<List<Long>> pr = Promise.promise();
        fileManager.getCacheFileKeys(listAsyncResult -> {
            if (listAsyncResult.succeeded()) {
                pr.complete(listAsyncResult.result());
            } else {
                pr.tryFail(listAsyncResult.cause().getMessage());
            }
        });
        return pr.future();
    }

    /**
     * Completes or fails with the result of FileManager.flushCacheFile for that single timestamp.
     */
    protected Future<Void> asyncFlushFile(long timestamp) {
        LOGGER.debug("Requested to flush file : {0}",timestamp);
        Promise<Void> promise=Promise.promise();
        fileManager.flushCacheFile( timestamp,
                ar->{
                    if(ar.succeeded()) {
                        promise.complete();
                    } else {
                        promise.fail(ar.cause());
                    }
        } );
        return promise.future();
    }

    /**
     * Integer division rounds down to the start of the interval: with a 15-minute period, 1007
     * becomes 1007/15*15 = 67*15 = 1005.
     */
    long truncateToInterval(long timestamp, DataSamplingPeriod samplingPeriod) {
        return timestamp/samplingPeriod.getMinutes()*samplingPeriod.getMinutes();
    }

    /**
     * -1 is returned for a measure that has not stored a sample yet, so the first sample is never
     * treated as a repeat.
     */
    long getLastSampleIntervalForMeasure(Short measurement) {
        return lastIntervalByMeasureId.getOrDefault(measurement, -1L);
    }


    /**
     * Exceptions thrown while building the key or truncating are caught and turned into a failed
     * future instead of escaping to the caller.
     */
    @Override
    public Future<Void> asyncEnqueue(long timestamp, DataSamplingElement dataSamplingElement, double value, AppendApi.DataType dataType) {
        Promise<Void> promise = Promise.promise();
        try {
            String forumID = dataSamplingElement.getForumID();
            // The key starts with ":" and joins forum ID and data type, such as ":meter1:NUMERIC";
            // the loaders and removeMeasurementsFromIdsHashMap rely on this shape.
            String measurementIDString = ":" + forumID+":"+dataType;

            // TimeUnit.MILLISECONDS.toMinutes(120000) is 2, so a sample more than 2 units past its
            // interval start is dropped with success: with period 10, timestamp 1003 truncates to
            // 1000, the offset 3 exceeds 2, and nothing is stored.
            long intervalTimestamp = truncateToInterval(timestamp, dataSamplingElement.getTimeSlot());

            // check valid interval
            if ((timestamp - intervalTimestamp) > TimeUnit.MILLISECONDS.toMinutes(120000)) {
                // ignore the sample
                return Future.succeededFuture();
            }
            // The id lookup may create and persist a new id before the value is queued.
            getMeasurementID(measurementIDString).onSuccess(measurement ->
                computeMeasurementID(value, measurement, intervalTimestamp, promise, measurementIDString)
            ).onFailure(promise::tryFail);
        } catch (Exception e) {
            promise.tryFail(e.getMessage());
        }
        return promise.future();
    }

    /**
     * Despite its name this stores the value: it queues it only when the measure has no sample yet
     * in this interval.
     */
    private void computeMeasurementID(double value, Short measurement, long intervalTimestamp, Promise<Void> promise, String measurementIDString) {
        // A second sample for the same measure and interval, such as timestamps 1000 and 1001 with
        // period 10, finds 1000 already recorded and is skipped.
        if (getLastSampleIntervalForMeasure(measurement) != intervalTimestamp) {

            lastIntervalByMeasureId.put(measurement, intervalTimestamp);
            BytesKeyValuePairs entry = new BytesKeyValuePairs(measurement, value);
            addEntry(entry, intervalTimestamp)
                    .onComplete(addEntryResult -> {
                        if (addEntryResult.succeeded()) {
                            promise.complete();
                        } else {
                            promise.tryFail(DataBufferConstants.CANNOT_ADD_ENTRY_TO_QUEUE);
                        }
                    })
                    .onFailure(x -> promise.tryFail(x.getMessage()));
        } else {
            // tryComplete is used so a skipped sample still reports success.
            promise.tryComplete();
        }
    }

    /**
     * The check and the insertion happen under the lock on the key-to-id map, so two callers
     * cannot get different ids for the same key.
     */
    Future<Short> getMeasurementID(String measurementID) {
        Promise<Short> promise = Promise.promise();
        synchronized (measurementsMappingValueToIdHashMap) {
            if (!measurementsMappingValueToIdHashMap.containsKey(measurementID)) {
                Integer measurementIndex = idIndex.incrementAndGet();
                measurementsMappingValueToIdHashMap.put(measurementID, measurementIndex);
                measurementsMappingIdToValueHashMap.put(measurementIndex, measurementID);
                // Example: with idIndex at 4, ":meter1:NUMERIC" receives id 5 and the line
                // "5||:meter1:NUMERIC" is appended.
                String line = measurementIndex +"||"+ measurementID +"\n";
                writeLineToHashFile(line, writeResult -> {
                    if (writeResult.succeeded()) {
                        promise.tryComplete(measurementIndex.shortValue());
                    } else {
                        promise.tryFail(writeResult.cause().getMessage());
                    }
                });
            } else {
                // Ids are kept as Integer but handed out narrowed to short, the type used by
                // lastIntervalByMeasureId and BytesKeyValuePairs.
                promise.complete(measurementsMappingValueToIdHashMap.get(measurementID).shortValue());
            }
        }
        return promise.future();
    }

    /**
     * The returned future always succeeds; on success the flush time is recorded in Redis without
     * waiting for that write.
     */
    protected Future<Void> automaticFlush() {
        return this.clearAll()
                .transform(result -> {
                    if(result.succeeded()) {
                        getAndWriteFlushOccurrenceInRedis();
                    } else {
                        LOGGER.error("Failed to automatically flush all data", result.cause());
                    }

                    return Future.succeededFuture();
                });
    }

    private Future<Void> getAndWriteFlushOccurrenceInRedis() {
        Promise<Void> pr = Promise.promise();
        redisClient.nativeHget(FLUSH_OCCURRENCE,
                DATES,
                result ->
                    hSetFlushOccurrence(result, pr)
        );
        return pr.future();
    }

    /**
     * Appends the current epoch second to the stored list: "12,34" becomes "12,34,<now>", and a
     * missing or empty value becomes just "<now>".
     */
    private void hSetFlushOccurrence(String result, Promise<Void> pr) {
        String dates = "";
        if (result != null) {
            dates += result;

        }
        redisClient.nativeHset(FLUSH_OCCURRENCE, DATES,
                Optional.of(dates).filter(t -> !t.isEmpty())
                        .map(t -> t + "," + Instant.now().getEpochSecond())
                        .orElse(Instant.now().getEpochSecond() + ""),
                succeeded -> {
                    if (Boolean.TRUE.equals(succeeded)) {
                        pr.tryComplete();
                    } else  {
                        pr.tryFail("Failed to update the flush occurrence in Redis");
                    }
                }
        );
    }

    /**
     * Removes every key whose forum ID equals a device ID concatenated with one of the measurement
     * IDs, then rewrites the id file from the remaining id-to-key map.
     */
    void removeMeasurementsFromIdsHashMap(List<String> deviceIds, List<String> measurementIds) {
        synchronized (measurementsMappingValueToIdHashMap) {
            List<String> measurementsToRemove = deviceIds.stream().flatMap(deviceId -> measurementIds.stream().map(m -> deviceId + m))
                    .collect(Collectors.toList());
            // Iterates over a copy of the key set so entries can be removed from the map during
            // the loop.
            new HashSet<>(measurementsMappingValueToIdHashMap.keySet())
                    .forEach(e -> {
                        // Strips the leading ":" and the trailing ":dataType": ":devA_X:NUMERIC"
                        // gives "devA_X".
                        String m = e.substring(1, e.lastIndexOf(":"));

                        if (measurementsToRemove.contains(m)) {
                            Integer id = measurementsMappingValueToIdHashMap.remove(e);
                            measurementsMappingIdToValueHashMap.remove(id);
                        }
                    });

            StringBuilder idsHashMapContent = new StringBuilder();
            for (Map.Entry<Integer, String> entry : measurementsMappingIdToValueHashMap.entrySet()) {
                idsHashMapContent.append(entry.getKey() + "||" + entry.getValue() + "\n");
            }

            try {
                // The file is deleted and then written again with the append call, which creates
                // it; if the delete throws, the rewrite is skipped and only an error is logged.
                Files.delete(Paths.get(getCachePath(false) + "/" + SERIALIZED_FILE_NAME));
                writeLineToHashFile(idsHashMapContent.toString(), writeResult -> {
                    if (writeResult.succeeded()) {
                        LOGGER.debug("Successfully removed measurement IDs from hash file");
                    } else {
                        LOGGER.error("Failed to remove measurement IDs from hash file: " + writeResult.cause());
                    }
                });
            } catch (IOException e) {
                LOGGER.error("Failed to delete ids hash file: " + e.getMessage());
            }
        }
    }

    /**
     * Creates the interval's queue on first use and otherwise adds to the existing one; a thrown
     * exception becomes a failed future with the cause's message.
     */
    Future<Void> addEntry(BytesKeyValuePairs entry, long timeStamp) {
        Promise<Void> addEntryPromise = Promise.promise();
        try {
            if (!intervals.containsKey(timeStamp)) {
                BufferedQueue measurementsQueue = BufferedQueue.createBufferedQueue();
                measurementsQueue.add(entry);
                intervals.put(timeStamp, measurementsQueue);
            } else {
                intervals.get(timeStamp).add(entry);
            }
            addEntryPromise.complete();
        } catch (Exception e) {
            addEntryPromise.fail(e.getCause().getMessage());
        }
        return addEntryPromise.future();
    }

    /**
     * Appends synchronously with CREATE and APPEND, so the handler is called before this method
     * returns, inside the caller's lock when called from getMeasurementID.
     */
    void writeLineToHashFile(String line,
                       Handler<AsyncResult<Void>> handler) {

        try {
            Files.write(Paths.get(getCachePath(false) + "/" + SERIALIZED_FILE_NAME),
                    line.getBytes(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            handler.handle(Future.succeededFuture());
        } catch (IOException e) {
            handler.handle(Future.failedFuture(e.getMessage()));
        }
    }

    /**
     * Asynchronous loader of the id file that merges its lines into the maps without overwriting
     * keys already present; setCreate(true) lets a missing file be opened as empty.
     */
    Future<Map<String, Integer>> deserializeIDsHashMap() {
        Promise<Map<String, Integer>> promise = Promise.promise();
        vertx.fileSystem().open(getCachePath(false) +
                                        "/" +
                                        SERIALIZED_FILE_NAME,
                new OpenOptions().setWrite(false).setCreate(true),
                result -> {
                    if (result.succeeded()) {
                        AsyncFile asyncFile = result.result();

                        // Each newline-delimited record is split at the first "||:", and the name
                        // keeps the leading ":" by starting two characters past the delimiter.
                        RecordParser recordParser = RecordParser.newDelimited("\n", bufferedLine -> {
                            int delimiterIndex = bufferedLine.toString().indexOf("||:");
                            String mId = bufferedLine.toString().substring(0, delimiterIndex);
                            String mName = bufferedLine.toString().substring(delimiterIndex + 2);

                            if (!measurementsMappingValueToIdHashMap.containsKey(mName)) {
                                measurementsMappingValueToIdHashMap.put(mName, Integer.valueOf(mId));
                                measurementsMappingIdToValueHashMap.put(Integer.valueOf(mId), mName);
                            }
                        });

                        asyncFile.handler(recordParser)
                                .endHandler(v -> {
                                    asyncFile.close();
                                    promise.complete(measurementsMappingValueToIdHashMap);
                                })
                                .exceptionHandler(ex -> {
                                    promise.fail(ex.getMessage());
                                });

                        // Resuming starts the flow of file data into the record parser.
                        asyncFile.resume();
                    } else {
                        // When the file cannot be opened, the future still succeeds with the maps
                        // as they are.
                        promise.complete(measurementsMappingValueToIdHashMap);
                    }
                }
        );
        return promise.future();
    }

    /**
     * On ARM or when forced the device directory is used; otherwise the result is testPath, which
     * is "." unless setTestPath changed it.
     */
    public static String getCachePath(boolean forceVar) {
        String arch = System.getProperty("os.arch");
        String path;
        if (forceVar || arch.startsWith("arm")) {
            path = DEVICE_PATH;
        } else {
            if (!testPath.equals(DEFAULT_TEST_PATH)) {
                path = testPath;
            } else {
                path = DEFAULT_TEST_PATH;
            }
        }
        return path;
    }

    @Override
    public boolean doWeCreateDefaultSampleGroup() {
        return false;
    }

    /**
     * After the inherited deletion step, clears the last-interval marks of every id whose key
     * starts with ":" plus the device prefix, so that device's next samples are accepted in any
     * interval. With no prefix found the filter is just ":", which every key starts with.
     */
    @Override
    public void HandleDeviceDeletion(String deviceId)
    {
        deleteAndSerialize(deviceId);

        String deviceIdPrefix = ForumServiceUtility.getDeviceIdPrefix(deviceId).orElse("");
        String measurementIDPrefix = ":"+ deviceIdPrefix;

        for (Map.Entry<Integer, String> entry : measurementsMappingIdToValueHashMap.entrySet()) {
            if(entry.getValue().startsWith(measurementIDPrefix)) {
                lastIntervalByMeasureId.remove(entry.getKey().shortValue());
            }
        }
    }

    /**
     * The next timer is armed first, so periodic flushing continues even when this run returns
     * early or a write fails.
     */
    private void writeEnqueuedDataToDisk() {
        startTimer();
        LOGGER.trace("Periodic flush of enqueued data.");
        if (intervals.isEmpty()) {
            LOGGER.trace("No data to flush.");
            return;
        }
        List<Future> qFutures = new ArrayList<>();

        // Works on a snapshot because writeIntervalDataToDisk removes entries from the live map
        // while this loop runs.
        ConcurrentMap<Long,BufferedQueue> intervalsCopy = new ConcurrentHashMap<>();
        intervalsCopy.putAll(intervals);

        for (Map.Entry<Long, BufferedQueue> entry : intervalsCopy.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                LOGGER.debug("Flushing enqueued data for interval " + entry.getKey() +"...");
                qFutures.add(writeIntervalDataToDisk(entry.getKey()));
            }
        }

        if (!qFutures.isEmpty()) {
            CompositeFuture.join(qFutures)
                    .onSuccess(success -> LOGGER.debug("Successfully flushed enqueued data."))
                    .onFailure(fail -> LOGGER.error("Failed to flush enqueued data: " +fail.getMessage() +"."));
        } else {
            LOGGER.info("No data to flush.");
        }
    }

    /**
     * Schedules the next run 30 seconds past the next full minute: at 10:15:42.300 the target is
     * 10:16:30, giving 47,700 ms.
     */
    private void startTimer() {
        LOGGER.debug("databuffer start timer.");
        long secondOffset = 30;
        long nextInterval = LocalDateTime.now().until(
                LocalDateTime.now().plusMinutes(1)
                        .truncatedTo(ChronoUnit.MINUTES)
                        .plusSeconds(secondOffset),
                ChronoUnit.MILLIS);
        vertx.setTimer( nextInterval, ar -> writeEnqueuedDataToDisk() );
    }

    @Override
    public Future<Void> writeIntervalDataToDisk(long timeStamp) {
        Promise<Void> promise = Promise.promise();

        // Removing the queue first means samples arriving during the write go into a new queue for
        // the same timestamp.
        BufferedQueue currentIntervalQueue = intervals.remove(timeStamp);

        if(null == currentIntervalQueue) {
            promise.fail(DataBufferConstants.CANNOT_FIND_INTERVAL_DATA_MSG);
            return promise.future();
        }

        currentIntervalQueue.toVertxBuffer()
                .onSuccess(buffer ->
                        fileManager.writeToDisk(timeStamp, buffer, writeResult -> {
                            if (writeResult.succeeded()) {
                                // The queue is cleared only after the file manager confirms the
                                // write.
                                currentIntervalQueue.clear();
                                promise.tryComplete();
                            } else {
                                LOGGER.error("failed to write data to disk for interval " + timeStamp);
                                // On a write failure the removed entries are appended to any queue
                                // created meanwhile, or the queue is put back, so no entry is
                                // dropped from memory.
                                if (intervals.containsKey(timeStamp)) {
                                    intervals.get(timeStamp).addAll(currentIntervalQueue);
                                } else {
                                    intervals.put(timeStamp, currentIntervalQueue);
                                }
                                promise.tryFail(writeResult.cause().getMessage());
                            }
                        })
                ).onFailure(failure -> {
                    // merge does the same restore atomically when the queue could not be turned
                    // into a buffer.
                    intervals.merge(timeStamp, currentIntervalQueue, (fresh, removed) -> { fresh.addAll(removed); return fresh; });
                    promise.fail(DataBufferConstants.CANNOT_STREAM_DATA + failure.getMessage());
                });
        return promise.future();
    }

    /**
     * Off-device the FIFO thresholds are set to 0. The flush timer starts only after the id file
     * has been loaded, so no ids are issued before the counter is restored.
     */
    @Override
    public void start(Promise<Void> startPromise) {

        fileManager = new FileManager(getCachePath(false), vertx, healthState);
        if (!getCachePath(false).equals(DEVICE_PATH)) {
            fileManager.setFifoWarnThreshold(0);
            fileManager.setFifoThreshold(0);
        }
        readHashFile().onComplete(readResult -> {
            if (readResult.succeeded()) {
                startTimer();
                startPromise.complete();
            } else {
                startPromise.fail(readResult.cause().getMessage());
            }});
    }

    /**
     * Synchronous loader used at start: it fills both maps from the id file and sets the counter
     * to the largest id read, so new ids continue after the persisted ones.
     */
    Future<Void> readHashFile() {
        try{
            List<String> stringList = Files.readAllLines(Paths.get(getCachePath(false) + "/" + SERIALIZED_FILE_NAME));
            for (String line: stringList) {
                // The id is the digits just before the last "||:". The name keeps the leading ":" by
                // starting two characters past the delimiter. A line cut by a power loss is joined by
                // the next append, as in "3||2||:devB_X:NUMERIC", whose id is then 2.
                int delimiterIndex = line.lastIndexOf("||:");
                String mId = line.substring(0, delimiterIndex).replaceFirst(".*\\D", "");
                int index = Integer.parseInt(mId);
                // Starting from 0, the incrementing counter never issues 0, so an id of 0 is
                // treated as corruption: the counter is reset and the future of automaticFlush,
                // which always succeeds, is returned instead.
                if (index == 0) {
                    LOGGER.warn("idsHashMap file is corrupted. Automatically flushing all data.");
                    idIndex.set(0);
                    return automaticFlush();
                }
                // The largest id is tracked even for keys already present, which are not
                // overwritten in the maps.
                if (maxDeserializedID < index) {
                    maxDeserializedID = index;
                }
                String mName = line.substring(delimiterIndex + 2);

                if (!measurementsMappingValueToIdHashMap.containsKey(mName)) {
                    measurementsMappingValueToIdHashMap.put(mName, Integer.valueOf(mId));
                    measurementsMappingIdToValueHashMap.put(Integer.valueOf(mId), mName);
                }
            }
            idIndex.set(maxDeserializedID);
        } catch (Exception e) {
            // A missing file starts numbering at 0. After an unparsable line, the mappings already
            // loaded from earlier lines stay in the maps, so numbering goes on after their largest id.
            idIndex.set(maxDeserializedID);
        }

        return Future.succeededFuture();
    }

    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    /**
     * Completes with true when at least one cache file timestamp exists, and fails with the
     * listing's cause.
     */
    public Future<Boolean> hasData() {
        Promise<Boolean> hasDataPr = Promise.promise();
        Future<List<Long>> listOfTimeStampsFuture = getCacheFilesTimeStamps();
        listOfTimeStampsFuture.onComplete(timestamps -> {
            if (timestamps.succeeded()) {
                hasDataPr.complete(!timestamps.result().isEmpty());
            } else {
                hasDataPr.tryFail(timestamps.cause());
            }
        });

        return hasDataPr.future();

    }

    /**
     * A CSV publication format selects iteration grouped by sampling group; any other or missing
     * format uses the plain iterator.
     */
    @Override
    public Future<Iterator<StorageMeasurementObject>> getStorageMeasurementObjectIterator(int durationInMinute, RedisPublisherSettings redisPublisherSettings) {
        if(redisPublisherSettings.getFormat().map("CSV"::equals).orElse(false)) {
            return dataBufferDequeue.getStorageMeasurementObjectIteratorBySamplingGroup(durationInMinute);
        }
        return dataBufferDequeue.getStorageMeasurementObjectIterator(durationInMinute);
    }

    @Override
    public Future<Void> setLastPublicationTimestamp(Long finishedTimeStamps) {
        return dataBufferDequeue.setLastPublicationTimestamp(finishedTimeStamps);
    }

    @Override
    public long getLastPublicationTimestamp() {
        return dataBufferDequeue.getLastPublicationTimestamp();
    }

    /**
     * Multiplies the stored value by 60; while it is still unset at -1 this returns -60.
     */
    @Override
    public long getInitialMeasurementRecordTimeStamp() {
        return firstPublicationTimestamp*60;
    }

    public long getFirstPublicationTimestamp() {
        return firstPublicationTimestamp;
    }

    protected void setFirstPublicationTimestamp(long firstPublicationTimestamp) {
        this.firstPublicationTimestamp = firstPublicationTimestamp;
    }

    @Override
    public Future<Boolean> hasMoreData() {
        return dataBufferDequeue.hasMoreData();
    }

    /**
     * Resets the dequeue file counter to 0 and empties its measurement cache.
     */
    @Override
    public void resetDequeueData() {
        LOGGER.debug("Reset data-buffer dequeue");
        dataBufferDequeue.setNbDequeueFiles(0);
        dataBufferDequeue.resetMeasurementCache();
    }

    protected Map<Integer, String> getMeasurementsMappingIdToValueHashMap() {
        return measurementsMappingIdToValueHashMap;
    }

    @Override
    public boolean migrateDatabaseRRA(String measurementId) {
        LOGGER.debug("Nothing to migrate on this panel server variant");
        return true;
    }

    /**
     * Fails without calling the sampler manager when the element list is null or empty, the group
     * ID is null, or the group is unknown.
     */
    @Override
    public Future<Void> processDatabase(String groupId, List<String> elementIds) {
        if ((elementIds == null || elementIds.isEmpty()) || (groupId == null) || !samplerManager.doesGroupIdAlreadyExist(groupId)) {
            return Future.failedFuture("Missing parameters or group does not exist: " + groupId);
        }

        return samplerManager.associateAndBindMeasurements(groupId, elementIds)
                .onSuccess(success -> LOGGER.debug("All measurements successfully associated"))
                .onFailure(failure -> LOGGER.error("Error one or many measurements failed during association", failure))
                .mapEmpty();
    }

    @Override
    public boolean isSamplesDatabaseMigrationInProgress() {
        return false;
    }

    @Override
    public MigrationStatus.Value getMigrationStatus() {
        LOGGER.trace("The method 'getMigrationStatus()' is not supported by this Panel Server variant.");
        return MigrationStatus.Value.IDLE;
    }

    @Override
    public Double getMigrationProgress() {
        LOGGER.trace("The method 'getMigrationProgress()' is not supported by this Panel Server variant.");
        return null;
    }

    @Override
    public List<String> getListRrdFiles() {
        LOGGER.trace("The method 'getListRrdFiles()' is not supported by this Panel Server variant.");
        //In databuffer mode, no .rrd data is present
        return Collections.emptyList();
    }

    @Override
    public Optional<ITimeSeriesDataExporter> getCSVExportManager(){
        LOGGER.trace("The method 'getCSVExportManager()' is not supported by this Panel Server variant.");
        return Optional.empty();
    }

    @Override
    public Future<List<MeasurementPoint>> getData(String measurement, long start, long end, boolean removeNaN) {
        LOGGER.error("This method should never be called. Please contact North team!");
        return Future.succeededFuture(new ArrayList<>());
    }

    @Override
    public Future<Long> getFirstTimeStamp(String elementName) {
        LOGGER.error("This should never be called. Please contact north team");
        return Future.failedFuture("Not implemented for BPaS!");
    }

    /**
     * Only cleans the enum map and removes the ids from the id map and file; no files are moved
     * and the result is always true.
     */
    @Override
    public Future<Boolean> moveDbFiles(List<String> deviceIdsPrefix, List<String> measurements) {
        LOGGER.info("moveDbFile");
        this.cleanEnumMap(deviceIdsPrefix, measurements);
        this.removeMeasurementsFromIdsHashMap(deviceIdsPrefix, measurements);
        return Future.succeededFuture(true);
    }

    @Override
    public boolean isTimetMigrationNeeded() {
        return false;
    }

    @Override
    public Future<Void> migrateTimetDatabase() {
        return Future.succeededFuture();
    }

    /**
     * Reads the recorded flush times from Redis and completes with an empty string when the field
     * is absent.
     */
    @Override
    public Future<String> getFlushOccurrence()
    {
        Promise<String> pr = Promise.promise();
        redisClient.nativeHget(FLUSH_OCCURRENCE,
                DATES,
                result ->
                        pr.complete(result != null ? result : "")
        );
        return pr.future();
    }
}
