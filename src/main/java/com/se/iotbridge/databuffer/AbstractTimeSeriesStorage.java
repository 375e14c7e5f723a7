/*
 * Base of the bridge's time-series storages, run as a Vert.x verticle that also accepts samples
 * through AppendApi. It keeps the texts of enum measures in one static EnumMapper shared by every
 * instance and subclass, with helpers that load the map, query it, and drop entries before
 * rewriting the file. The abstract methods form what a storage must provide: enqueueing, writing
 * intervals, dequeueing for publication, migration, export and cleanup. The enumMapper field must
 * be assigned before any helper runs, because each one dereferences it.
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
import com.se.iotbridge.historization.export.web.router.ITimeSeriesDataExporter;
import com.se.iotbridge.publisher.measure.MeasurementPoint;
import com.se.iotbridge.publisher.measure.StorageMeasurementObject;
import com.se.iotbridge.sampler.SamplerManager;

import forum.model.historization.MigrationStatus;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A time-series storage of the bridge, deployed as a verticle.
 */
public abstract class AbstractTimeSeriesStorage extends AbstractVerticle implements AppendApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTimeSeriesStorage.class);

    /**
     * Has no initializer, so it stays null until a subclass assigns it, and every instance sees
     * the same mapper.
     */
    protected static EnumMapper enumMapper;

    /**
     * ":devA_V:NUMERIC" gives ":devA_V".
     */
    public static String getElementIdWithoutType(String elementId) {
        // Cuts at the last ':', so colons earlier in the id are kept; an id with no ':' makes
        // lastIndexOf return -1 and substring throw.
        return elementId.substring(0, elementId.lastIndexOf(':'));
    }

    /**
     * A read failure is logged and not rethrown, so start goes on with whatever deserialize had
     * put in the map after clearing it.
     */
    protected void deserializeEnumNumericMappingFile() {
        try {
            enumMapper.deserialize();
        } catch (IOException e) {
            LOGGER.error("Failed to load the enum map", e);
        }
    }

    /**
     * True only for local ids that have at least one text in the map.
     */
    public boolean isEnumMeasurement(String localId) {
        return enumMapper.hasMapping(localId);
    }

    protected void cleanEnumMap(List<String> deviceIdsPrefix, List<String> measurements) {
        // Builds every prefix-plus-measure concatenation, e.g. prefixes ["devA_"] and measures
        // ["V"] give the single id "devA_V", and removes exactly those ids.
        Set<String> localIds = deviceIdsPrefix.stream()
                .flatMap(deviceId -> measurements.stream().map(m -> deviceId + m))
                .collect(Collectors.toSet());
        removeFromEnumMap(localIds::contains);
    }

    protected void deleteAndSerialize(String deviceId) {
        // Compares Optionals of device prefixes: "devA" and "devA_V" both give "devA", so every
        // measure of that device is dropped; a null or empty device id gives empty, which matches
        // only null or empty local ids.
        Optional<String> deviceIdPrefix = ForumServiceUtility.getDeviceIdPrefix(deviceId);
        removeFromEnumMap(localId -> ForumServiceUtility.getDeviceIdPrefix(localId).equals(deviceIdPrefix));
    }

    /**
     * The file is rewritten right after the in-memory removal so a restart loads the same map; a
     * failed write is only logged, and memory keeps the removal.
     */
    private void removeFromEnumMap(Predicate<String> localIdFilter) {
        enumMapper.remove(localIdFilter);
        try {
            enumMapper.serialize();
        } catch (IOException e) {
            LOGGER.error("Failed to write the enum map", e);
        }
    }

    public abstract void setHealthState(HealthState healthState);

    public abstract void setRedisClient(RedisDatabase redisClient);

    public abstract Future<Void> deleteDatabase(String fullFilePath);

    /**
     * The tests expect every cache file, the id map file and the enum map file to be gone
     * afterwards, with the publication point moved to the current minute.
     */
    public abstract Future<Void> clearAll();

    public abstract ForumService buildCompatibleForumService(RedisDatabase redis, SamplerManager samplerManager);

    public abstract boolean doWeCreateDefaultSampleGroup();

    public abstract void HandleDeviceDeletion(String deviceId);

    public abstract Future<Void> writeIntervalDataToDisk(long timeStamp);

    /**
     * The window is given in minutes; callers pass 24 * 60 for a day.
     */
    public abstract Future<Iterator<StorageMeasurementObject>> getStorageMeasurementObjectIterator(int durationInMinute, RedisPublisherSettings redisPublisherSettings);

    /**
     * Takes epoch seconds, which callers derive as a minute times 60; the tests expect an earlier
     * value not to move the point back.
     */
    public abstract Future<Void> setLastPublicationTimestamp(Long finishedTimeStamps);

    public abstract long getLastPublicationTimestamp();

    public abstract long getInitialMeasurementRecordTimeStamp();

    public abstract Future<Boolean> hasMoreData();

    public abstract void resetDequeueData();

    public abstract boolean migrateDatabaseRRA(String measurementId);

    /**
     * The tests expect a failure for a null or empty element list, a null group or an unknown
     * group.
     */
    public abstract Future<Void> processDatabase(String groupId, List<String> elementIds);

    public abstract boolean isSamplesDatabaseMigrationInProgress();

    public abstract MigrationStatus.Value getMigrationStatus();

    public abstract Double getMigrationProgress();

    public abstract List<String> getListRrdFiles();

    public abstract Optional<ITimeSeriesDataExporter> getCSVExportManager();

    public abstract Future<List<MeasurementPoint>> getData(String measurement, long start, long end, boolean removeNaN);

    public abstract Future<Long> getFirstTimeStamp(String elementName);

    public abstract Future<Boolean> moveDbFiles(List<String> deviceIdsPrefix, List<String> measurements);

    public abstract boolean isTimetMigrationNeeded();

    public abstract Future<Void> migrateTimetDatabase();

    public abstract Future<String> getFlushOccurrence();
}
