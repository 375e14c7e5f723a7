/*
 * Reads the hourly cache files of the data buffer, oldest first, decodes their interval records
 * into measurement objects and hands them out as iterators for publication, then deletes files
 * once publication has moved past them. A dequeue session starts in dequeueAllObjectForListOfDDhh,
 * which stamps the session start, picks files within the per-publication file allowance and reads
 * them one after another. Each file's records are kept only if they fall after
 * lastPublicationTimestamp and before the session start. The grouped variant splits the result by
 * device prefix and sampling period and hands out one group per call until none is left. Callers
 * report progress through setLastPublicationTimestamp, which deletes finished files once no group
 * is pending. Timestamps are epoch minutes, except lastPublicationTimestamp and the value passed
 * to setLastPublicationTimestamp, which are epoch seconds.
 */
package com.se.iotbridge.databuffer;

import com.se.gxl.app.log.Logger;
import com.se.gxl.app.log.LoggerFactory;
import com.se.iotbridge.databuffer.utilities.SamplingUtilities;
import com.se.iotbridge.forum.ForumServiceUtility;
import com.se.iotbridge.publisher.measure.StorageMeasurementObject;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class DataBufferDequeue {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataBufferDequeue.class);
    private final DataBuffer dataBuffer;
    /**
     * Files dequeued so far; it grows by the files of each successful dequeue and is checked
     * against DataBuffer.MAXIMUM_PUBLICATION_BLOCK, and only setNbDequeueFiles lowers it.
     */
    private int nbDequeueFiles;
    /**
     * Sampling period for each Forum local measurement id, reloaded at each grouped dequeue.
     */
    private Map<String, Integer> measurementsSamplingPeriod = new HashMap<>();
    /**
     * Groups of the last dequeue not yet handed out; when it is empty, the next grouped call
     * starts a new dequeue, and only then does setLastPublicationTimestamp delete files.
     */
    private Iterator<ArrayList<StorageMeasurementObject>> allMeasureByProviderAndSamplingGroup = Collections.emptyIterator();
    /**
     * Session start in epoch minutes, set at each dequeue; records at or after it are left for a
     * later session, and it is -1 before the first dequeue.
     */
    long startPublicationTimestamp = -1;
    /**
     * Highest file timestamp, in epoch minutes, that yielded decoded measurements.
     */
    long maxFileTimestamp = 0;
    /**
     * Epoch minutes of the first interval that the duration limit left out of the last dequeue;
     * the file holding it is kept until the publication reaches it.
     */
    long firstIntervalLeftOut = Long.MAX_VALUE;
    /**
     * Epoch seconds of the latest published point; records at or before it are skipped, and -1
     * lets every record through.
     */
    private long lastPublicationTimestamp = -1;

    public DataBufferDequeue(DataBuffer dataBuffer) {
        this.dataBuffer = dataBuffer;
    }


    /**
     * Dequeues and returns every kept measurement as one flat iterator, in file order and without
     * grouping.
     */
    public Future<Iterator<StorageMeasurementObject>> getStorageMeasurementObjectIterator(int durationInMinute) {
        return dequeueAllObjectForListOfDDhh(durationInMinute).compose(this::getIteratorFromMap);
    }

    /**
     * Returns one group per call: a pending group from the last dequeue if there is one, otherwise
     * it runs a new dequeue, reloads the sampling periods and builds the groups.
     */
    public Future<Iterator<StorageMeasurementObject>> getStorageMeasurementObjectIteratorBySamplingGroup(int durationInMinute) {
        // If we already have data ready, we use it
        if (allMeasureByProviderAndSamplingGroup.hasNext()) {
            // Besides returning the next group, this removes it from the map that backs the
            // pending iterator.
            return Future.succeededFuture(allMeasureByProviderAndSamplingGroup.next().iterator())
                    .onSuccess(success -> allMeasureByProviderAndSamplingGroup.remove());
        }
        // We have to dequeue and initialize data
        return dequeueAllObjectForListOfDDhh(durationInMinute)
                .compose(listValues -> SamplingUtilities.getMapMeasurementsSamplingPeriod()
                        .map(mapMeasurementsSamplingPeriod ->{
                            // Stored in the field before grouping, because
                            // completeAllMeasureByProviderAndSamplingGroupList reads the field
                            // rather than a parameter.
                            measurementsSamplingPeriod = mapMeasurementsSamplingPeriod;
                            return mapMeasurementsSamplingPeriod;
                            } )
                                .compose(success -> Future.succeededFuture(listValues)))
                .map(this::completeAllMeasureByProviderAndSamplingGroupList);
    }

    /**
     * Groups the dequeued measurements by device id prefix plus sampling period, keeps the groups
     * as the pending iterator and returns the first one.
     */
    private Iterator<StorageMeasurementObject> completeAllMeasureByProviderAndSamplingGroupList(Map<Long, ArrayList<StorageMeasurementObject>> mapMeasurement) {
        Iterator<StorageMeasurementObject> iterator = mapMeasurement.values()
                .stream()
                .flatMap(Collection::stream)
                .iterator();
        // With nothing dequeued there is nothing to group, so the empty flat iterator is returned
        // and the pending groups are left untouched.
        if(mapMeasurement.values().isEmpty()){
            LOGGER.info("No elements in databuffer to dequeue !");
            return iterator;
        }
        // We initialize data structure for data already dequeued
        Map<String, ArrayList<StorageMeasurementObject>> mappingPeriodProviderToMeasurementValue = new HashMap<>();
        iterator.forEachRemaining(objectValue -> {
            String measurementId = ForumServiceUtility.getForumLocalIdFromEDMLocalId(objectValue.getMeasurementId());
            Optional<String> measureIdPrefix = ForumServiceUtility.getDeviceIdPrefix(measurementId);
            // Measurements whose id has no device prefix, or has no known sampling period, are
            // left out of every group and are not published in this session.
            if (!measureIdPrefix.isPresent()) {
                LOGGER.debug("Fail to filter measurements by device");
                return;
            }
            Integer samplingPeriod = measurementsSamplingPeriod.get(measurementId);
            if (samplingPeriod == null) {
                LOGGER.debug("Fail to filter measurement {0} by sampling period", measurementId);
                return;
            }
            // The key joins prefix and period as text, so prefix "dev" with period 15 gives
            // "dev15".
            String mapKey = measureIdPrefix.get() + samplingPeriod;
            if (!mappingPeriodProviderToMeasurementValue.containsKey(mapKey)) {
                mappingPeriodProviderToMeasurementValue.put(mapKey, new ArrayList<>());
            }
            mappingPeriodProviderToMeasurementValue.get(mapKey).add(objectValue);
        });
        // Groups come out in HashMap order, not ordered by time or by device.
        allMeasureByProviderAndSamplingGroup = mappingPeriodProviderToMeasurementValue.values().iterator();
        // When every measurement was dropped, the publication point moves to the next start
        // (converted to seconds), so the next session does not reread these records and the
        // finished files can be deleted.
        if (!allMeasureByProviderAndSamplingGroup.hasNext()) {
            setLastPublicationTimestamp(TimeUnit.MINUTES.toSeconds(getNextStartPublicationTimestamp()))
                    .onFailure(fail -> LOGGER.error("fail to set last publication timestamp", fail));
            return Collections.emptyIterator();
        }
        // next() steps past the first group, so the pending iterator then holds only the remaining
        // groups.
        return allMeasureByProviderAndSamplingGroup.next().iterator();
    }

    /**
     * Get min between 59 more min after the latest timestamp or one min before the new start publication timestamp
     * @return the first date that try to be dequeue
     */
    private long getNextStartPublicationTimestamp() {
        // Both terms are epoch minutes: the last minute of the newest read file's hour, capped
        // just before the session start. With maxFileTimestamp 600 and session start 640, this
        // gives min(659, 639) = 639.
        return Math.min(maxFileTimestamp + 59, startPublicationTimestamp - 1);
    }

    private void setMaxFileTimestamp(long maxFileTimestamp) {
        // Only raises the value, so it never moves back during a session.
        if(maxFileTimestamp > this.maxFileTimestamp) {
            this.maxFileTimestamp = maxFileTimestamp;
        }
    }

    private Future<LinkedHashMap<Long, ArrayList<StorageMeasurementObject>>> dequeueAllObjectForListOfDDhh(int durationInMinute) {
        // Current time cut to the whole minute, in epoch minutes; because the window is strict,
        // the current minute is not published.
        startPublicationTimestamp = Instant.now().truncatedTo(ChronoUnit.MINUTES).getEpochSecond() / 60;
        // Reset at each session, so only intervals left out by this dequeue hold their files back
        // from deletion.
        firstIntervalLeftOut = Long.MAX_VALUE;
        LOGGER.debug("Start publication at {0}", Instant.ofEpochSecond( TimeUnit.MINUTES.toSeconds(startPublicationTimestamp)));
        // The steps run in order: list the files, pick the oldest within the allowance and record
        // the first one, let the file manager filter them, then read them; the file count grows
        // only when reading succeeds.
        return dataBuffer.getCacheFilesTimeStamps()
                .compose(this::getListFilesToDequeueAndSaveFirst)
                .compose(allFiles -> dataBuffer.getFileManager().getFilesToDequeue(allFiles))
                .compose(filesToDequeue -> dequeMeasurementForTheCurrentChunk(filesToDequeue, durationInMinute)
                .onSuccess(success -> setNbDequeueFiles(getNbDequeueFiles() + filesToDequeue.size())));
    }

    /**
     * Runs the time window filter on a Vert.x worker thread; a failure is passed on with only the
     * cause's message.
     */
    Future<ArrayList<StorageMeasurementObject>> processMeasurements(Map<Long, ArrayList<StorageMeasurementObject>> longArrayListMap) {
        Promise<ArrayList<StorageMeasurementObject>> dequeuePromise = Promise.promise();

        dataBuffer.getVertx().<ArrayList<StorageMeasurementObject>>executeBlocking(promise -> {
                    promise.tryComplete( processMeasurementsFromIterator(longArrayListMap.entrySet().iterator()));
                },
                asyncResult -> {
                    if (asyncResult.succeeded()) {
                        dequeuePromise.complete(asyncResult.result());
                    } else {
                        dequeuePromise.fail(asyncResult.cause().getMessage());
                    }
                });
        return dequeuePromise.future();
    }

    /**
     * Walks the decoded map: entries inside the window become published objects and are removed
     * from the map, and the others stay.
     */
    private ArrayList<StorageMeasurementObject> processMeasurementsFromIterator(
            Iterator<Map.Entry<Long, ArrayList<StorageMeasurementObject>>> hmIterator) {
        ArrayList<StorageMeasurementObject> blockResult = new ArrayList<>();
        // Session start converted to epoch seconds, to compare with the entry keys, which are
        // minutes times 60.
        long initPublicationTimestamp = Instant.ofEpochSecond(startPublicationTimestamp * 60).truncatedTo(ChronoUnit.MINUTES).getEpochSecond();
        LOGGER.debug("Get data from ]{0} ; {1}[", Instant.ofEpochSecond(lastPublicationTimestamp),
                Instant.ofEpochSecond(TimeUnit.MINUTES.toSeconds(getNextStartPublicationTimestamp())));
        while (hmIterator.hasNext()) {
            Map.Entry<Long, ArrayList<StorageMeasurementObject>> mapElement = hmIterator.next();
            long samplingTimestamp = mapElement.getKey() * 60;
            // The window is open at both ends. With lastPublicationTimestamp 36000 and a session
            // start of 36600 seconds, minute keys 601 to 609 pass, while 600 and 610 do not.
            if (samplingTimestamp > lastPublicationTimestamp &&
                    samplingTimestamp < initPublicationTimestamp) {
                for (int k = 0; k < mapElement.getValue().size(); k++) {
                    StorageMeasurementObject mObject = mapElement.getValue().get(k);
                    // The offset is computed in seconds from the buffer's initial record time and
                    // stored in milliseconds, so a record 90 seconds after it gets 90000.
                    long offset = samplingTimestamp - dataBuffer.getInitialMeasurementRecordTimeStamp();
                    mObject.setOffset(offset * 1000);
                    mObject.setReferenceTimeStamp(dataBuffer.getInitialMeasurementRecordTimeStamp());

                    // set the end of list
                    if (k == mapElement.getValue().size() - 1 && !hmIterator.hasNext()) {
                        // Set on the final object of the map's final entry, judged by position in
                        // the map rather than by the window.
                        mObject.setLastElementOfFile(true);
                    }

                    blockResult.add(mObject);
                }
                // Removing the kept entries leaves only the out-of-window ones in the decoded map.
                hmIterator.remove();
            }
        }
        return blockResult;
    }

    /**
     * Flattens the per-file lists into one iterator on a worker thread, keeping file order.
     */
    private Future<Iterator<StorageMeasurementObject>> getIteratorFromMap(Map<Long, ArrayList<StorageMeasurementObject>> mapMeasurement) {
        Promise<Iterator<StorageMeasurementObject>> promise = Promise.promise();
            dataBuffer.getVertx().<Iterator<StorageMeasurementObject>>executeBlocking(iteratorReturn -> {

                Iterator<StorageMeasurementObject> iterator = mapMeasurement.values()
                        .stream()
                        .flatMap(Collection::stream)
                        .iterator();

                if (mapMeasurement.values().isEmpty()) {
                    LOGGER.info("No elements in databuffer to dequeue !");
                }

                iteratorReturn.tryComplete(iterator);
            }, asyncResult -> promise.tryComplete(asyncResult.result()));
           return promise.future();
    }

    /**
     * Get the list of files to dequeue and save the first date published
     * @param timestamps the list of all files in databuffer
     * @return the generated list
     */
    private Future<LinkedList<Long>> getListFilesToDequeueAndSaveFirst(List<Long> timestamps) {
        // Oldest first, trimmed to the files still allowed in this publication; once the allowance
        // is used up, this list is empty and the dequeue fails here.
        LinkedList<Long> timestampsList = getOldestTimestamps(timestamps);
        if (timestampsList.isEmpty()) {
            return Future.failedFuture("Failed to get interval files from disk, databuffer is empty!");
        } else if(timestampsList.peek() != null){
            // The oldest file's timestamp becomes the reference for the duration limit in
            // decodeFileData and for hasMoreData.
            dataBuffer.setFirstPublicationTimestamp(timestampsList.peek());
            return Future.succeededFuture(timestampsList);
        }
        return Future.failedFuture("Failed to get interval files from disk, databuffer is empty!");
    }

    private Future<Map<Byte, Buffer>> read1HourInterval(long timestamp) {
        // A file that cannot be read is deleted so that later sessions do not fail on it again;
        // its data is lost, and the read failure still reaches the caller.
        return dataBuffer.getFileManager().read1HourInterval(timestamp)
                .onFailure(failResult -> {
                    String fileName = dataBuffer.getFileManager().generateCacheFilePath(timestamp);
                    LOGGER.error("Error reading cache file {0}", fileName, failResult);
                    try {
                        Files.deleteIfExists(Paths.get(fileName));
                        LOGGER.error("File  {0} has been deleted because it is corrupted or an IO exception happened , reason {1}", fileName, failResult.getMessage(), failResult);
                    } catch (IOException e) {
                        LOGGER.warn("Error while deleting a corrupted data file {0}", fileName);
                    }
                });
    }

    private Future<LinkedHashMap<Long, ArrayList<StorageMeasurementObject>>> dequeMeasurementForTheCurrentChunk(List<Long> returnTimestamps, int durationOfFileToDequeue) {
        // Dequeue at most 24 files per publication
        if (getNbDequeueFiles() >= DataBuffer.MAXIMUM_PUBLICATION_BLOCK) {
            // Stops once earlier dequeues have spent the allowance, or when the file manager
            // returned no file.
            return Future.failedFuture("End of publication because 24 files already dequeue!");
        } else if (returnTimestamps == null || returnTimestamps.isEmpty()) {
            return Future.failedFuture("Failed to dequeue a file from databuffer !");
        }

        return dequeueSequentially(returnTimestamps, durationOfFileToDequeue);
    }

    /**
     * Chains the file reads with reduce so that each file is read only after the previous one has
     * finished; all reads fill one LinkedHashMap keyed by file timestamp, in read order.
     */
    private Future<LinkedHashMap<Long, ArrayList<StorageMeasurementObject>>> dequeueSequentially(List<Long> returnTimestamps, int durationOfFileToDequeue) {
        LinkedHashMap<Long, ArrayList<StorageMeasurementObject>> dequeueMeasurementsMap = new LinkedHashMap<>();
        // Once a file fails, the later steps skip reading and pass the failure on, each adding the
        // prefix to the message; the combiner is never called, because the stream is sequential.
        return returnTimestamps.stream()
                .reduce(Future.succeededFuture(),
                        (accumulator, timeStamp) -> accumulator.compose(success -> dequeueTimeStamp(timeStamp, durationOfFileToDequeue).compose(listStorageMeasurementObjects -> {
                                    // Each file's kept measurements are stored under the file's
                                    // timestamp, even when the list is empty.
                                    dequeueMeasurementsMap.put(timeStamp, listStorageMeasurementObjects);
                                    return Future.succeededFuture(dequeueMeasurementsMap);
                                }), failure -> Future.failedFuture("Failed to dequeue sequentially : " + failure.getMessage())),
                        (left, right) -> Future.succeededFuture());
    }

    /**
     * Reads one file, decodes it under the duration limit and keeps the records that fall within
     * the publication window.
     */
    private Future<ArrayList<StorageMeasurementObject>> dequeueTimeStamp(long timeStamp, int durationOfFileToDequeue) {
        String fileName = getFileName(timeStamp);
        // Fails at once when no path can be built or the file is gone, without trying to read it.
        if (fileName == null) {
            return Future.failedFuture("Incorrect file name for timestamp {0}" + timeStamp);
        }

        if (!Paths.get(fileName).toFile().exists()) {
            return Future.failedFuture("Cache file does not exist");
        }

        return read1HourInterval(timeStamp).map(fileData -> decodeFileData(timeStamp, fileData, durationOfFileToDequeue))
                .compose(measurements -> {
                    // An empty decode leaves maxFileTimestamp unchanged, so such a file does not
                    // widen the next start computed by getNextStartPublicationTimestamp.
                    if (measurements == null || measurements.isEmpty()) {
                        LOGGER.warn("No measurement in file {0}", timeStamp);
                        return Future.succeededFuture(new ArrayList<>());
                    }
                    // Recorded before the window filter runs, so a file whose records all fall
                    // outside the window still counts.
                    setMaxFileTimestamp(timeStamp);
                    return processMeasurements(measurements);
                })
                .onFailure(fail -> LOGGER.error("Failed to dequeue data cause {0} for timestamp {1}", fail.getMessage(), timeStamp, fail));
    }

    /**
     * Set the last published timestamp.
     */
    public Future<Void> setLastPublicationTimestamp(Long finishedTimeStamps) {
        // Takes epoch seconds; a null is ignored and nothing changes.
        if (null == finishedTimeStamps) {
            LOGGER.debug("No data received for setLastPublicationTimestamp");
            return Future.succeededFuture();
        }
        LOGGER.debug("Current lastPublication timestamp : {0}", Instant.ofEpochSecond(lastPublicationTimestamp));
        LOGGER.debug("New lastPublication timestamp requested : {0}", Instant.ofEpochSecond(finishedTimeStamps));
        ArrayList<Future> asyncFlushList = new ArrayList<>();
        // While groups of this dequeue are still pending, only the publication point moves; files
        // are deleted once the last group has been reported.
        if (allMeasureByProviderAndSamplingGroup.hasNext()) {
            // ensure the last publish is set to the most higher date not published yet
            if (lastPublicationTimestamp < finishedTimeStamps) {
                lastPublicationTimestamp = finishedTimeStamps;
            }
        } else {
            // ensure the last publish is set to the most higher date published
            if (lastPublicationTimestamp < finishedTimeStamps) {
                lastPublicationTimestamp = finishedTimeStamps;
            }
            // Hour of the finished point in epoch minutes, matching the file timestamps; 36900
            // seconds gives 36000 seconds, which is 600.
            Long finishedTimeStampTruncatedAtHourInMinutes = Instant.ofEpochSecond(finishedTimeStamps).truncatedTo(ChronoUnit.HOURS).getEpochSecond() / 60;
            // Hour of the session start in epoch minutes; files of that hour or later are not
            // deleted here, because they may hold records that this session left for later.
            long startPublicationHourInMin = TimeUnit.SECONDS.toMinutes(
                    Instant.ofEpochSecond(TimeUnit.MINUTES.toSeconds(startPublicationTimestamp))
                            .truncatedTo(ChronoUnit.HOURS).getEpochSecond());
            LOGGER.debug("Start publication hour in min: {0}", Instant.ofEpochSecond(TimeUnit.MINUTES.toSeconds(startPublicationHourInMin)));
            // Lists the files again and deletes each one that meets all three conditions. With
            // firstIntervalLeftOut at 630, the file at 600 covers minutes 600 to 659, so it stays
            // until the finished point reaches minute 630.
            return  dataBuffer.getCacheFilesTimeStamps()
                    .map(allFilesTimestampInHour -> allFilesTimestampInHour.parallelStream()
                            .filter(fileTimestamp ->
                            // The file stamp is before or equal the file timestamp that includes the timestamp of the latest data put
                            fileTimestamp <= finishedTimeStampTruncatedAtHourInMinutes
                                    // and the file is before the first data dequeued in this dequeuing session
                                    && fileTimestamp < startPublicationHourInMin
                                    // and the intervals the duration limit left out of the file, if any, are published too
                                    && (fileTimestamp + 60 <= firstIntervalLeftOut || finishedTimeStamps / 60 >= firstIntervalLeftOut))
                            .collect(Collectors.toSet()))
                        .compose(listTimeStampsFileName -> {
                            listTimeStampsFileName.forEach(finishedTimeStampName -> {
                                LOGGER.debug("Remove file {0}", Instant.ofEpochSecond(TimeUnit.MINUTES.toSeconds(finishedTimeStampName)));
                                asyncFlushList.add(dataBuffer.asyncFlushFile(finishedTimeStampName)
                                        .onFailure(fail -> LOGGER.debug("Fail to delete rrd file {0} because : {1}",
                                                finishedTimeStampName, fail.getMessage())));
                            });
                            // Waits for every deletion; failures are only logged, and the returned
                            // future always succeeds.
                            return CompositeFuture.join(asyncFlushList).transform(complete -> Future.succeededFuture());
                        });
         }
        // Reached directly while groups are pending, without deleting anything.
        return Future.succeededFuture();
    }


    public long getLastPublicationTimestamp() {
        return lastPublicationTimestamp;
    }

    /**
     * Reset the last published timestamp.
     */
    protected void resetLastPublicationTimestampFiles() {
        // Sets the publication point to the current minute in epoch seconds, so only records after
        // now pass the window.
        this.lastPublicationTimestamp = Instant.now().truncatedTo(ChronoUnit.MINUTES).getEpochSecond();
    }

    private String getFileName(long timestamp) {
        return dataBuffer.getFileManager().generateCacheFilePath(timestamp);
    }

    protected int getNbDequeueFiles() {
        return nbDequeueFiles;
    }

    /**
     * Sets the number of DEQUEUE files
     */
    protected void setNbDequeueFiles(int nbDequeueFiles) {
        // Only setter of the counter; dequeueAllObjectForListOfDDhh adds to the count after each
        // successful read.
        this.nbDequeueFiles = nbDequeueFiles;
    }

    protected void resetMeasurementCache(){
        // Drops the pending groups, so the next grouped call starts a new dequeue and
        // setLastPublicationTimestamp can delete files.
        this.allMeasureByProviderAndSamplingGroup = Collections.emptyIterator();
    }

    /**
     * Get the oldest timestamps from the list, at most 24 minus the files already dequeued
     *
     * @param timestamps list of various timestamps
     * @return a list with the first sorted timestamps contained in the input list,
     * limited to the remaining number of files to dequeue
     */
    private LinkedList<Long> getOldestTimestamps(List<Long> timestamps) {
        // Sorted ascending and cut to the remaining allowance; Stream.limit throws
        // IllegalArgumentException if that remainder is negative.
        return timestamps.stream()
                .sorted()
                .limit(DataBuffer.MAXIMUM_PUBLICATION_BLOCK - getNbDequeueFiles())
                .collect(Collectors.toCollection(LinkedList::new));

    }

    /**
     * Decode the records in the given timestamp
     *
     * @param timestamp                    the timestamp representing the hour interval file to be decoded
     * @param fileData                     the data read from the given timestamp
     * @param durationOfFileToDequeue the duration in minutes
     * @return A LinkedHashMap containing the required data:
     * 1) The timestamp in minutes
     * 2) List of measurements taken during the given interval
     * 3) Corresponding values
     */
    private LinkedHashMap<Long, ArrayList<StorageMeasurementObject>> decodeFileData(long timestamp, Map<Byte, Buffer> fileData, int durationOfFileToDequeue) {
        // Keyed by interval minute, in the order the file's entries are visited.
        LinkedHashMap<Long, ArrayList<StorageMeasurementObject>> decodedDequeueData = new LinkedHashMap<>();

        LOGGER.trace("[decodeFileData] decode timestamp : {0}", timestamp);
        LocalDateTime timestampDatetime = FileManager.getDate(timestamp);
        LOGGER.trace("[decodeFileData] file data size : {0}", fileData.size());

        for (Map.Entry<Byte, Buffer> entry : fileData.entrySet()) {
            Byte intervalHeader = entry.getKey();
            Buffer intervalData = entry.getValue();
            // Each entry key is the minute offset within the file's hour, so byte value 15 on a
            // file at 10:00 gives 10:15.
            LocalDateTime intervalDatetime = timestampDatetime.plusMinutes(intervalHeader.byteValue());
            long intervalKey = FileManager.convertToTimestampKey(intervalDatetime);
            LOGGER.trace("[decodeFileData] duration to dequeue : {0}", Math.abs(intervalKey - dataBuffer.getFirstPublicationTimestamp()));
            // The data must start after the records in the past days
            // and should be limited to the duration to dequeue according to the pace
            if (Math.abs(intervalKey - dataBuffer.getFirstPublicationTimestamp()) > durationOfFileToDequeue) {
                // Distance from the oldest file is measured in minutes in either direction: with a
                // first publication of 600 and a duration of 30, an interval at 645 is left out
                // and recorded so that its file is kept. The loop then stops, so no later entry of
                // this file is read in this pass.
                firstIntervalLeftOut = Math.min(firstIntervalLeftOut, intervalKey);
                break;
            }

            // computeIfAbsent merges entries that map to the same minute into one list.
            ArrayList<StorageMeasurementObject> intervalMeasurementsList = decodedDequeueData.computeIfAbsent(intervalKey, key -> new ArrayList<>());

            // Each record is a 2-byte key followed by an 8-byte double; the body adds KEY_SIZE and
            // the loop adds VALUE_SIZE, so index visits 0, 10, 20. Both values are read
            // big-endian, the layout that BufferedQueue.convertQueueToByteArray writes.
            for (int index = 0; index < intervalData.length(); index += BytesKeyValuePairs.VALUE_SIZE) {
                short measurementKey = intervalData.getShort(index);
                index += BytesKeyValuePairs.KEY_SIZE;
                double measurementData = intervalData.getDouble(index);
                computeMeasurementData(measurementKey, measurementData, intervalMeasurementsList);
            }
        }

        LOGGER.trace("[decodeFileData] decodedDequeueData : {0}", decodedDequeueData);
        return decodedDequeueData;
    }

    /**
     * Turns one record into a measurement object and adds it to the interval list; a record whose
     * key is not in the mapping table is logged and skipped.
     */
    private void computeMeasurementData(short measurementKey, double measurementData, ArrayList<StorageMeasurementObject> intervalMeasurementsList) {
        String measurementIdString = findKeyInMeasurementStringTable(measurementKey);

        if (measurementIdString == null) {
            // Record not found
            LOGGER.error("Measurement Key ID not found: {0}", measurementKey);
            return;
        }
        // The stored id has its type removed, and then a complex suffix may be appended.
        String measurementId = AbstractTimeSeriesStorage.getElementIdWithoutType(measurementIdString);
        measurementId = appendComplexMeasurement(measurementId);
        StorageMeasurementObject measurement = new StorageMeasurementObject(measurementId, measurementData);

        String localId = ForumServiceUtility.getForumLocalIdFromEDMLocalId(measurementId);
        
        // For enum measurements, the double is replaced by the mapped string.
        if (this.dataBuffer.isEnumMeasurement(localId)) {
            String nonNumericValue = DataBuffer.enumMapper.getMappingString(localId, measurementData);
            measurement.setValue(nonNumericValue);
        }
        intervalMeasurementsList.add(measurement);
    }

    /**
     * Appends "#" and the first part of a ";"-separated device suffix that does not start with
     * "DT", so suffix "DT5;A2" gives "#A2"; ids whose suffix has no ";" come back unchanged.
     */
    private String appendComplexMeasurement(String measurementId) {
        String[] suffixes = ForumServiceUtility.getDeviceIdSuffix(measurementId)
                .filter(suffix -> suffix.contains(";"))
                .map(s -> s.split(";")).orElse(new String[0]);

        String complexMeasurement = Arrays.stream(suffixes)
                .filter(suffix -> !suffix.startsWith("DT"))
                .findFirst()
                .map(firstSuffix -> "#".concat(firstSuffix)).orElse("");

        return measurementId.concat(complexMeasurement);
    }

    /**
     * Find the measurement corresponding to the given key
     *
     * @param measurementKey the key of the measurement to find
     * @return the measurement Id
     */
    private String findKeyInMeasurementStringTable(short measurementKey) {
        // The short key is widened to int to match the table's Integer keys; negative keys stay
        // negative.
        return this.dataBuffer.getMeasurementsMappingIdToValueHashMap().get((int) measurementKey);
    }


    /*
     * Check if there is remaining data to dequeue
     */
    public Future<Boolean> hasMoreData() {
        // Pending groups count as more data, without looking at the disk.
        if(allMeasureByProviderAndSamplingGroup.hasNext()) {
            return Future.succeededFuture(true);
        }
        return dataBuffer.getCacheFilesTimeStamps().compose(timestamps -> {
            boolean result;
            // No file left, or the file allowance used up, ends the publication.
            if (timestamps.isEmpty() || getNbDequeueFiles() >= DataBuffer.MAXIMUM_PUBLICATION_BLOCK) {
                result = false;
            } else {
                // A single remaining file that is the oldest one read this session counts as done;
                // any other file, or more than one file, means more data.
                result = timestamps.size() != 1 || timestamps.get(0).longValue() != dataBuffer.getFirstPublicationTimestamp();
            }
            return Future.succeededFuture(result);
        });
    }
}
