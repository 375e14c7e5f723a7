package com.se.iotbridge.databuffer;

import com.se.gxl.app.log.Logger;
import com.se.gxl.app.log.LoggerFactory;
import com.se.gxl.forum.mqtt.healthstate.HealthState;
import com.se.iotbridge.databuffer.partition.PartitionDiags;

import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.file.FileSystem;
import io.vertx.core.shareddata.Lock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * <p>
 * Title: Gateway and Cloud Systems
 * </p>
 * 
 * <p>
 * Description: Data Buffer
 * </p>
 * 
 */
public class FileManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileManager.class);

	/*
	 * The Path object leverages the java.nio.Files APIs to interact with the
	 * filesystem directly and provide richer information about the files
	 * themselves.
	 */
	private final Path baseDir;

	private final FileSystem vFileSystem;
	private final Vertx vertx;

	/**
	 * Names like "02_03" (day_hour). Entries not matching this are ignored when listing and when
	 * deciding whether a subdir is empty.
	 */
	private static final String CACHEFILE_FILTER_REGEX = "\\d{2}_\\d{2}";
	/**
	 * Names like "1970_01" (year_month).
	 */
	private static final String SUBDIR_FILTER_REGEX = "\\d{4}_\\d{2}";

	private static final int KEY_SIZE = 2;
	private static final int MEASUREMENT_SIZE = 8;
	private static final int HEADER_SIZE = 6;
	private static final int INTERVAL_OVERHEAD_SIZE = 180;
	public static final int MAX_SAMPLES_PER_MINUTE = 500;
	/**
	 * 300186 = HEADER_SIZE + INTERVAL_OVERHEAD_SIZE + 60 * MAX_SAMPLES_PER_MINUTE * (KEY_SIZE +
	 * MEASUREMENT_SIZE), i.e. 6 + 180 + 60 * 500 * 10. INTERVAL_OVERHEAD_SIZE is 60 intervals
	 * times 3 bytes: a 1-byte interval header plus a 2-byte footer.
	 */
	private static final int MAX_READ_SIZE = 300186;

	private final PartitionDiags partDiags;
	private final HealthState healthState;

	/**
	 * 
	 * @param path
	 * @param vertx
	 * @param healthState
	 */
	public FileManager(String path, Vertx vertx, HealthState healthState) {
		this.baseDir = Paths.get(path);
		this.vertx = vertx;
		this.healthState = healthState;
		this.vFileSystem = this.vertx.fileSystem();

		// The partition is measured against baseDir. A size that differs from the expected one is
		// only logged, and construction continues.
		this.partDiags = new PartitionDiags(this.baseDir.toString());
		this.partDiags.initialize();
		if (this.partDiags.getPartitionSize() != this.partDiags.getExpectedPartitionSize()) {
			LOGGER.warn("The discovered partition size doesn't matched the expected partition size.");
			LOGGER.warn("Expected: " + this.partDiags.getExpectedPartitionSize() + " . Discovered: "
					+ this.partDiags.getPartitionSize() + ".");
		}
	}

	/**
	 * Converts the local time to the local number of minutes since 1970-01-01
	 * 00:00 as a LocalDateTime
	 * 
	 * @param date
	 *            LocalDateTime the time to be converted into minutes
	 * @return Long time in minutes
	 */
	static Long convertToTimestampKey(LocalDateTime date) {
		// epochSeconds need to be converted into minutes
		return (date.toEpochSecond(ZoneOffset.UTC) / 60);
	}

	/**
	 * Returns the minute of the hour, used as the interval number inside a
	 * Cache File. The timestamp is interpreted with ZoneOffset.UTC.
	 * 
	 * @param timestampInMinutes
	 *            the time to calculate the Interval Number from
	 * @return int interval number from 0 to 59
	 */
	static int getMinuteOfHour(Long timestampInMinutes) {
		// Key 1621 (27 h 1 min after the epoch) gives 1. Together with getCacheFileName and
		// getSubDirName, it maps to subdir "1970_01", file "02_03", interval 1.
		LocalDateTime date = getDate(timestampInMinutes);
		return date.getMinute();
	}

	/**
	 * Returns a LocalDateTime timestamp, as minutes since 1970-01-01 00:00,
	 * from a String that represents a Path to a Cache File.
	 * 
	 * @param cachefile
	 *            a String the represents the file Path
	 * @return Long local timestamp in minutes since 1970-01-01 00:00
	 * @throws IOException
	 */
	static Long getCachefileTimestamp(String cachefile) throws IOException {
		// Expects the last two path elements to be "yyyy_MM" and "dd_HH". For example,
		// ".../1970_01/02_03" gives (24 + 3) * 60 = 1620. Non-numeric parts throw
		// NumberFormatException, which is unchecked, not IOException.
		String[] pathTokens = cachefile.split(File.separator);
		int cachefileBaseIdx = pathTokens.length - 1;
		int subdirBaseIdx = pathTokens.length - 2;
		if ((cachefileBaseIdx < 0) || (subdirBaseIdx < 0)) {
			throw new IOException("Invalid Cachefile Path: " + cachefile);
		}
		String cachefileName = pathTokens[cachefileBaseIdx];
		String subDirName = pathTokens[subdirBaseIdx];
		String[] cachefileNameTokens = cachefileName.split("_");
		String[] subDirNameTokens = subDirName.split("_");
		// Both names must split into exactly two parts on "_".
		if ((2 != cachefileNameTokens.length) || (2 != subDirNameTokens.length)) {
			throw new IOException("Invalid Cachefile Path: " + cachefile);
		}

		int hour = Integer.parseInt(cachefileNameTokens[1]);
		int day = Integer.parseInt(cachefileNameTokens[0]);
		int month = Integer.parseInt(subDirNameTokens[1]);
		int year = Integer.parseInt(subDirNameTokens[0]);
		LocalDateTime timestamp = LocalDateTime.of(year, month, day, hour, 0);

		// epochSeconds must be converted into minutes
		return (timestamp.toEpochSecond(ZoneOffset.UTC) / 60);
	}

	/**
	 * Returns a LocalDateTime timestamp, as minutes since 1970-01-01 00:00,
	 * from a String that represents a Path to a sub-directory.
	 * 
	 * @param subdir
	 *            a String the represents the sub-directory Path
	 * @return Long local timestamp in minutes since 1970-01-01 00:00
	 */
	static Long getSubDirTimestamp(String subdir) {
		// No format check here: a name without "_" makes the index access below throw. It returns
		// the minute of the first day of the month at 00:00 and is used as a sort key for
		// subdirectories.
		String[] pathTokens = subdir.split(File.separator);
		int subdirBaseIdx = pathTokens.length - 1;
		String subDirName = pathTokens[subdirBaseIdx];
		String[] subDirNameTokens = subDirName.split("_");

		int year = Integer.parseInt(subDirNameTokens[0]);
		int month = Integer.parseInt(subDirNameTokens[1]);
		int day = 1;
		int hour = 0;
		LocalDateTime timestamp = LocalDateTime.of(year, month, day, hour, 0);

		// epochSeconds must be converted into minutes
		return (timestamp.toEpochSecond(ZoneOffset.UTC) / 60);
	}

	/**
	 * 
	 * @return the version number of the FileManager string format
	 */
	private static byte getStringFileVersion() {
		return 0x00;
	}

	/**
	 * 
	 * @param fileChannel
	 *            the file where the file header will be written
	 * @throws IOException
	 */
	private static void writeFileHeader(FileChannel fileChannel) throws IOException {
		byte fileVersion = getStringFileVersion();
		// 0x3C is 60, one interval per minute of the hour the file covers.
		byte numberOfStringCachefileIntervals = 0x3C;

		byte[] header = { fileVersion, numberOfStringCachefileIntervals };
		ByteBuffer out = ByteBuffer.wrap(header);

		// Truncating and rewinding make the header always land at offsets 0 and 1. Readers start
		// parsing at offset 2.
		fileChannel.truncate(0);
		fileChannel.position(0);

		while (out.hasRemaining()) {
			fileChannel.write(out);
		}
	}

	/**
	 * 
	 * @param fileChannel
	 *            the file where the interval header will be added
	 * @throws IOException
	 */
	private static void writeIntervalHeader(FileChannel fileChannel, byte interval) throws IOException {
		byte[] intervalHeader = { interval };
		ByteBuffer out = ByteBuffer.wrap(intervalHeader);

		while (out.hasRemaining()) {
			fileChannel.write(out);
		}
	}

	/**
	 * This method appends the interval data, in binary format Buffer, to the
	 * Cache File at the file position indicated by the fileChannel argument.
	 * 
	 * @param fileChannel
	 *            a FileChannel representing the channel to the file to be
	 *            written to
	 * @param buffer
	 *            a Buffer to be written to the file
	 * @throws IOException
	 */
	private static void writeData(FileChannel fileChannel, Buffer buffer) throws IOException {
		ByteBuffer out = ByteBuffer.wrap(buffer.getBytes());
		while (out.hasRemaining()) {
			fileChannel.write(out);
		}
	}

	private static void writeFooter(FileChannel fileChannel) throws IOException {
		byte[] footer = { 0x00, 0x00 };
		ByteBuffer out = ByteBuffer.wrap(footer);

		while (out.hasRemaining()) {
			fileChannel.write(out);
		}
	}

	/**
	 * Generates the Cache File name (day_hour) for a given timestamp.
	 * 
	 * @param timestampInMinutes
	 *            Long representing a timestamp in minutes since 1970
	 * 
	 * @return a String representing the Cache File name
	 */
	static String getCacheFileName(Long timestampInMinutes) {
		// All keys within the same hour map to one file, so a file holds up to 60 one-minute
		// intervals.
		return String.format("%02d_%02d", getDayOfMonth(timestampInMinutes), getHourOfDay(timestampInMinutes));
	}

	/**
	 * This method searches the relevant subdir and cachefile associated with
	 * the provided timestamp. If they exist the data is appended to the
	 * cachefile. If they do not exist, they are created, and the data is
	 * appended.
	 * 
	 * @param key
	 *            Long representing a timestamp in minutes since 1970
	 * @param data
	 *            Buffer containing the bytes to be appended to the cachefile
	 * @param resultHandler
	 *            an AsnycResult handler that is called to notify the caller of
	 *            success or failure
	 */
	void writeToDisk(Long key, Buffer data, Handler<AsyncResult<Void>> resultHandler) {
		String cachefileName = generateCacheFilePath(key);
		// Each pair is a 2-byte key and an 8-byte value. 30 bytes (3 pairs) passes and 25 fails.
		// An empty buffer fails too: read1HourInterval would reject its interval with no pairs.
		if (0 == data.length() || 0 != (data.getBytes().length % (KEY_SIZE + MEASUREMENT_SIZE))) {
			// the buffer is empty or not made of whole key/value pairs
			resultHandler.handle(Future.failedFuture("invalid buffer size. key/value length bad."));
			return;
		}
		// Obtain a non-blocking lock on the cachefile and call the lock handler
		// to setup the
		// callback for when the lock is obtained.
		Handler<AsyncResult<Lock>> writeDataCachefileLockHandler = new WriteDataCachefileLockHandler(key, data,
				resultHandler);
		vertx.sharedData().getLock(cachefileName, writeDataCachefileLockHandler);
	}

	/**
	 * Returns the subdirectory path of a Cache File directory for a given
	 * timestamp. The subdirectory contains Cache Files for one month of data.
	 * 
	 * @param timestampInMinutes
	 *            Long representing a timestamp in minutes since 1970
	 * @return String representing the path to a subdirectory
	 */
	String generateSubDirPath(Long timestampInMinutes) {
		return baseDir.toString() + File.separator + getSubDirName(timestampInMinutes);
	}

	/**
	 * Returns the complete path name to a Cache File for a given timestamp.
	 * 
	 * @param timestampInMinutes
	 *            Long representing a timestamp in minutes since 1970
	 * @return String representing the path to a Cache File
	 */
	String generateCacheFilePath(Long timestampInMinutes) {
		return generateSubDirPath(timestampInMinutes) + File.separator + getCacheFileName(timestampInMinutes);
	}

	/**
	 * Generates the subdirectory (year_month) for a given month and year.
	 * 
	 * @param timestampInMinutes
	 *            Long representing a timestamp in minutes since 1970
	 * @return a String representing the subdirectory name
	 */
	static String getSubDirName(Long timestampInMinutes) {
		return String.format("%04d_%02d", getYear(timestampInMinutes), getMonth(timestampInMinutes));
	}

	/**
	 * Retrieves the day of the month, between 1-31, for a given timestamp.
	 * 
	 * @param timestampInMinutes
	 *            Long representing a timestamp in minutes since 1970
	 * @return int containing the day of the month
	 */
	static int getDayOfMonth(Long timestampInMinutes) {
		LocalDateTime date = getDate(timestampInMinutes);
		return date.getDayOfMonth();
	}

	/**
	 * 
	 * @param timestampInMinutes
	 * @return
	 */
	static int getHourOfDay(Long timestampInMinutes) {
		LocalDateTime date = getDate(timestampInMinutes);
		return date.getHour();
	}

	/**
	 * Retrieves the year for a given timestamp.
	 * 
	 * @param timestampInMinutes
	 *            Long representing a timestamp in minutes since 1970
	 * @return int containing the year
	 */
	static int getYear(Long timestampInMinutes) {
		LocalDateTime date = getDate(timestampInMinutes);
		return date.getYear();
	}

	/**
	 * Retrieves the month by converting the timestamp to a LocalDateTime object
	 * using epochSeconds.
	 * 
	 * @param timestampInMinutes
	 *            Long representing a timestamp in minutes since 1970
	 * @return int representing the month [1 - 12]
	 */
	static int getMonth(Long timestampInMinutes) {
		LocalDateTime date = getDate(timestampInMinutes);
		return date.getMonthValue();
	}

	/**
	 * 
	 * @param timestampInMinutes
	 * @return
	 */
	static LocalDateTime getDate(Long timestampInMinutes) {
		// The key is multiplied back to seconds and always read as UTC. Names derived from it
		// match getCachefileTimestamp, which also uses UTC.
		return LocalDateTime.ofEpochSecond(timestampInMinutes * 60, 0, ZoneOffset.UTC);
	}

	/**
	 * The full and near-full checks against these thresholds run after every successful write,
	 * deciding between FIFO, a HealthState warning, or back to OK.
	 */
	void setFifoThreshold(double percent) {
		this.partDiags.setPartitionFullThresholdPercent(percent);
	}

	void setFifoWarnThreshold(double percent) {
		this.partDiags.setPartitionNearFullThresholdPercent(percent);
	}

	/**
	 * This method handles writing data, in binary format Buffers, to the
	 * file-system Cache Files. The caller must have a non-blocking shared-data
	 * lock for the associated Cache File before calling this method so that
	 * file writes are performed serially, one at a time.
	 * 
	 * @param key
	 *            Long containing the local epoch minutes timestamp to be stored
	 *            with the measurement data.
	 * @param data
	 *            Buffer containing the measurement data to be appended to the
	 *            Cache File
	 * @param cachefileName
	 *            String representing the complete path to a Cache File
	 * @param cachefileLock
	 *            Lock representing a shared-data lock on the cachefileName to
	 *            allow data and header writes to be performed atomically
	 * @param resultHandler
	 *            AsyncResult handler used to notify callers of success or
	 *            failure
	 */
	private void writeDataToCachefile(Long key, Buffer data, String cachefileName, Lock cachefileLock,
			Handler<AsyncResult<Void>> resultHandler) {

		// The Vertx execution method is used so that blocking write operations
		// run on a worker thread instead of the event loop
		vertx.executeBlocking(voidPromise -> {
			// Only one worker writes a given Cache File at a time, because the caller holds its
			// shared-data lock. The lock is released in the finally block whether the write
			// succeeds or fails.
			try (RandomAccessFile file = new RandomAccessFile(cachefileName, "rw");
					FileChannel fileChannel = file.getChannel()) {

				// The file header is written only to an empty file. writeFileHeader truncates, so
				// calling it on a non-empty file would drop every interval already stored.
				if (fileChannel.size() == 0) {
					LOGGER.debug("writeDataToCachefile:: write file header.");
					writeFileHeader(fileChannel);
				}

				LOGGER.debug("writeDataToCachefile:: set file position to end of file.");
				// RandomAccessFile opens at position 0, so without this seek the interval would
				// overwrite the header.
				fileChannel.position(fileChannel.size());

				LOGGER.debug("writeDataToCachefile:: write interval header.");
				// Every write appends its own header/data/footer block. The same minute can appear
				// in several blocks, and readers concatenate them.
				writeIntervalHeader(fileChannel, (byte) getMinuteOfHour(key));

				LOGGER.debug("writeDataToCachefile:: write interval data.");
				writeData(fileChannel, data);

				LOGGER.debug("writeDataToCachefile:: write interval footer.");
				writeFooter(fileChannel);

				LOGGER.debug("writeDataToCachefile:: flush to disk.");
				// Data and metadata reach the disk before the promise completes, so a success
				// result means the bytes are durable.
				fileChannel.force(true);
				voidPromise.complete();

			} catch (IOException e) {
				LOGGER.error("writeDataToCachefile:: exception thrown. message: " + e.getMessage());
				voidPromise.fail(e);
			} finally {
				// release the shared-data lock
				LOGGER.debug("writeDataToCachefile:: release lock.");
				// The lock is released on the worker thread before the result handler runs. So
				// fifo() below can take the lock of any Cache File, even the one just written.
				cachefileLock.release();
			}
		}, ar -> {
			LOGGER.debug("writeDataToCachefile:: handler.");
			if (ar.failed()) {
				LOGGER.error("writeDataToCachefile:: handler - result fail. message: " + ar.cause().getMessage());
				resultHandler.handle(Future.failedFuture(ar.cause()));
			} else {
				LOGGER.debug("writeDataToCachefile:: handler - result success!");
				/*
				 * Calculate the DataBuffer free space to determine whether there
				 * is a need to FIFO any data out.
				 */
				this.partDiags.queryPartitionSpaceLeft();
				LOGGER.debug("DataBuffer partition space left: " + this.partDiags.getPartitionSpaceLeft());
				if (this.partDiags.isPartitionFull()) {
					LOGGER.error("DataBuffer partition is full. FIFO'ing data. Data will be lost.");
					// The caller's handler is completed only after FIFO has freed enough space. A
					// FIFO failure is reported as a failure of this write, although the data is
					// already on disk.
					fifo().onSuccess(r -> {
						resultHandler.handle(Future.succeededFuture());
					}).onFailure(failure -> {
						resultHandler.handle(Future.failedFuture(failure));
					});
				} else {
					if (this.partDiags.isPartitionNearFull()) {
						LOGGER.warn("DataBuffer partition is approaching full. Publish soon or data loss will occur.");
						if (this.healthState != null) {
							healthState.setWarning().onFailure(failure -> {
								LOGGER.warn("Failed to update HealthState: " + failure.getMessage());
							});
						}
					} else {
						// Sets OK only when it is not already OK, so a normal write issues no
						// HealthState update.
						if ((this.healthState != null) && (!this.healthState.isOk())) {
							LOGGER.info("DataBuffer partition disk usage is below 80%. HealthState is OK");
							healthState.setOk().onFailure(failure -> {
								LOGGER.warn("Failed to update HealthState to OK: " + failure.getMessage());
							});
						} else {
							LOGGER.debug("DataBuffer partition disk usage is below 80%. No action required.");
						}
					}
					resultHandler.handle(Future.succeededFuture());
				}
			}
		});
	}

	/**
	 * This method will FIFO out the oldest Cache Files until the partition is
	 * no longer full.
	 * 
	 * @return a Future completed when enough space has been freed
	 */
	private Future<Void> fifo() {
		// Deletes the oldest Cache File and re-checks free space after each one, repeating until
		// the partition is no longer full. If no Cache File is left, fifoFile fails and the loop
		// stops.
		Promise<Void> fifoPromise = Promise.promise();
		fifoFile().onSuccess(r -> {
			this.partDiags.queryPartitionSpaceLeft();
			LOGGER.warn("Partition Space Left: " + this.partDiags.getPartitionSpaceLeft());
			if (this.partDiags.isPartitionFull()) {
				fifo().onSuccess(fifoPromise::complete).onFailure(fifoPromise::fail);
			} else {
				fifoPromise.complete();
			}
		}).onFailure(fifoPromise::fail);

		return fifoPromise.future();
	}

	/**
	 * Removes the oldest Cache File.
	 * 
	 * @return a Future completed when the oldest Cache File has been removed
	 */
	private Future<Void> fifoFile() {
		Promise<Void> fifoPromise = Promise.promise();
		getCacheFileKeys((arrayListAsyncResult) -> {
			if (arrayListAsyncResult.succeeded()) {
				ArrayList<Long> fileIds = arrayListAsyncResult.result();
				/*
				 * Find the oldest cachefile by finding the min value in the
				 * fileIds List.
				 */
				Optional<Long> minOption = fileIds.stream().min(Comparator.comparing(Long::valueOf));
				// Keys are the start minute of each file's hour, so the smallest key is the oldest
				// file. An empty list means there is nothing left to remove.
				if (!minOption.isPresent()) {
					LOGGER.error("Failed to find the oldest cachefile.");
					fifoPromise.fail("Failed to find the oldest cachefile.");
				} else {
					Long oldest = minOption.get();
					LOGGER.error("FIFO'ing cachefile: " + generateCacheFilePath(oldest));
					flushCacheFile(oldest, (voidAsyncResult) -> {
						if (voidAsyncResult.succeeded()) {
							LOGGER.error("FIFO Data Loss - Cachefile " + generateCacheFilePath(oldest)
									+ " removed and its data has been lost.");
							fifoPromise.complete();
						} else {
							LOGGER.error("Failed to FIFO cachefile ID: " + generateCacheFilePath(oldest));
							fifoPromise.fail(voidAsyncResult.cause());
						}
					});
				}
			} else {
				fifoPromise.fail(arrayListAsyncResult.cause());
			}
		});

		return fifoPromise.future();

	}

	/**
	 * This method creates a new Cache File represented as a String path name.
	 * The method only creates the Cache File, it does not initialize its
	 * contents, nor does it create subdirectories.
	 * 
	 * @param timestampInMinutes
	 *            Long representing a timestamp in minutes since 1970
	 * @param handler
	 *            Future handler notifying the caller of success or failure
	 */
	void createFile(Long timestampInMinutes, Handler<AsyncResult<Void>> handler) {
		vFileSystem.createFile(generateCacheFilePath(timestampInMinutes), handler);
	}

	/**
	 * This method generates the directory path for string CacheFiles and
	 * attempts to create it.
	 * 
	 * @param timestampInMinutes
	 *            Long representing a timestamp in minutes since 1970
	 * @param handler
	 *            Future handler that notifies the caller of success or failure
	 */
	void createDirectory(Long timestampInMinutes, Handler<AsyncResult<Void>> handler) {
		vFileSystem.mkdir(generateSubDirPath(timestampInMinutes), handler);
	}

	/**
	 * Reads the entire CacheFile and returns its contents as a Buffer
	 * 
	 * @param timestamp
	 *            timestamp in minutes since 1970 identifying the Cache File
	 * @return a Future Buffer containing the CacheFile contents
	 */
	private Future<Buffer> readCachefile(long timestamp) {
		return vFileSystem.readFile(generateCacheFilePath(timestamp));
	}

	/**
	 * 
	 * @param timestamps
	 * @return
	 */
	public Future<List<Long>> getFilesToDequeue(List<Long> timestamps) {
		// Picks a prefix of timestamps whose Cache Files together stay under MAX_READ_SIZE. With
		// sizes 200000, 90000 and 20000, the running total reaches 310000 on the third, so only
		// the first two are returned. File sizes are read with blocking calls, hence the worker
		// thread.
		Promise<List<Long>> promise = Promise.promise();
		vertx.<List<Long>>executeBlocking(executePromise -> {
			List<Long> returnedTimestampsList = new ArrayList<>();

			int accumulatedSize = 0;

			for (Long currentTimestamp : timestamps) {
				String fileName = generateCacheFilePath(currentTimestamp);
				long fileSize = vFileSystem.propsBlocking(fileName).size();

				// A file larger than one full hour can hold is deleted without waiting for the
				// result, and it is left out of the returned list.
				if (fileSize > MAX_READ_SIZE) {
					LOGGER.error("File " + fileName + " exceed the maximum size of " + MAX_READ_SIZE
							+ " ko, file will be deleted!");
					flushCacheFile(currentTimestamp, flushResult -> {
						if (flushResult.succeeded()) {
							LOGGER.info("File " + fileName + " was successfully deleted !");
						}
					});
				} else {
					accumulatedSize += fileSize;
					// Uses >=, so a file that brings the total exactly to MAX_READ_SIZE stops the
					// loop, and no later timestamp is considered.
					if (accumulatedSize >= MAX_READ_SIZE) {
						break;
					} else {
						returnedTimestampsList.add(currentTimestamp);
					}
				}
			}

			executePromise.complete(returnedTimestampsList);
		}, resultPromise -> {
			if (null != resultPromise) {
				if (resultPromise.succeeded()) {
					promise.tryComplete(resultPromise.result());
				} else {
					promise.tryFail(resultPromise.cause());
				}
			} else {
				// should never happens
				promise.tryFail("resultPromise null");
			}
		});

		return promise.future();
	}

	/**
	 * A key whose two bytes are both zero is read as the end of an interval, so a stored key of
	 * 0x0000 would cut the interval short on read.
	 */
	private boolean isFooter(byte[] key) {
		return (key[0] == 0 && key[1] == 0);
	}

	/**
	 * Walks one interval's key/value pairs from startIndex up to and including its footer, and
	 * returns the bytes consumed. With a null intervalData the pairs are skipped, not copied. One
	 * pair plus its footer returns 2 + 8 + 2 = 12.
	 */
	private int readIntervalData(byte[] data, int startIndex, ArrayList<Byte> intervalData)
			throws FileManagerException {
		int index = startIndex;
		while (index + KEY_SIZE <= data.length) {
			byte[] key = { data[index], data[index + 1] };
			index += key.length;
			if (isFooter(key)) {
				break;
			}
			// At least one byte must follow the 8-byte value, so a value that ends exactly at the
			// end of the data is rejected as incomplete.
			if (data.length - index - MEASUREMENT_SIZE <= 0) {
				throw new FileManagerException("incomplete key/value data", null);
			}
			fillIntervalDataList(data, intervalData, key, index);
			index += MEASUREMENT_SIZE;
		}
		return index - startIndex;
	}

	private static void fillIntervalDataList(byte[] data, ArrayList<Byte> intervalData, byte[] key, int index) {
		if (null != intervalData) {
			intervalData.add(key[0]);
			intervalData.add(key[1]);
			for (int i = 0; i < MEASUREMENT_SIZE; i++) {
				intervalData.add(data[index + i]);
			}
		}
	}

	private byte[] convertByteArrayListToPrimitiveArray(ArrayList<Byte> data) {
		byte[] returnBuffer = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			returnBuffer[i] = data.get(i);
		}
		return returnBuffer;
	}

	/**
	 * 
	 * @param timestamp
	 * @return
	 */
	public Future<Map<Byte, Buffer>> read1HourInterval(long timestamp) {
		Promise<Map<Byte, Buffer>> promise = Promise.promise();
		readCachefile(timestamp).onSuccess(cachefileData -> {
			byte[] data = cachefileData.getBytes();
			// The TreeMap keeps intervals ordered by minute, 0 to 59, whatever order they were
			// written in.
			Map<Byte, Buffer> intervalDataTable = new TreeMap<>();
			// Skips the 2-byte file header (version and interval count).
			int dataIndex = 2;
			try {
				while (dataIndex < data.length) {
					Byte intervalHeader = data[dataIndex++];
					ArrayList<Byte> intervalData = new ArrayList<>();
					dataIndex += readIntervalData(data, dataIndex, intervalData);
					// An interval with no pairs fails the whole read. The promise is already
					// failed, so parsing stops here.
					if (computeIntervaldata(timestamp, intervalData, intervalDataTable, intervalHeader, promise)) {
						return;
					}
				}
				promise.tryComplete(intervalDataTable);
			} catch (FileManagerException fme) {
				promise.fail(fme);
			}
		}).onFailure(failure -> {
			promise.fail(failure.getCause());
		});
		return promise.future();
	}

	private boolean computeIntervaldata(long timestamp, ArrayList<Byte> intervalData,
			Map<Byte, Buffer> intervalDataTable, Byte intervalHeader, Promise<Map<Byte, Buffer>> promise) {
		if (!intervalData.isEmpty()) {
			Buffer intervalBuffer = Buffer.buffer(convertByteArrayListToPrimitiveArray(intervalData));
			// Blocks of the same minute are appended in file order, giving one Buffer per minute.
			if (intervalDataTable.containsKey(intervalHeader)) {
				Buffer existingEntry = intervalDataTable.get(intervalHeader);
				existingEntry.appendBuffer(intervalBuffer);
				intervalDataTable.put(intervalHeader, existingEntry);
			} else {
				intervalDataTable.put(intervalHeader, intervalBuffer);
			}
		} else {
			LOGGER.warn("empty sampling interval in cachefile " + generateCacheFilePath(timestamp)
					+ " at sampling interval " + getMinuteOfHour(timestamp));
			promise.fail("Wrong intervals in file");
			return true;
		}
		return false;
	}

	private ArrayList<Byte> extractMinIntervalFromCachefileData(byte[] cachefileData, Byte intervalToFind,
			long timestamp) throws FileManagerException {
		ArrayList<Byte> retIntervalData = new ArrayList<>();
		int dataIndex = 2;
		while (dataIndex < cachefileData.length) {
			Byte intervalHeader = cachefileData[dataIndex++];
			ArrayList<Byte> intervalData = null;
			// Only the requested minute gets a list. The others are passed a null list, so
			// readIntervalData steps over them without copying.
			if (intervalToFind.equals(intervalHeader)) {
				intervalData = new ArrayList<>();
			}
			dataIndex += readIntervalData(cachefileData, dataIndex, intervalData);
			if (null != intervalData) {
				if (!intervalData.isEmpty()) {
					retIntervalData.addAll(intervalData);
				} else {
					LOGGER.warn("empty sampling interval in cachefile " + generateCacheFilePath(timestamp)
							+ " at sampling interval " + getMinuteOfHour(timestamp));
				}
			}
		}
		return retIntervalData;
	}

	public Future<Buffer> read1MinInterval(long timestamp) {
		Promise<Buffer> promise = Promise.promise();
		Byte reqInterval = ((byte) getMinuteOfHour(timestamp));
		readCachefile(timestamp).onSuccess(cachefileData -> {
			try {
				ArrayList<Byte> retIntervalData = extractMinIntervalFromCachefileData(cachefileData.getBytes(),
						reqInterval, timestamp);
				// A minute with no data completes with an empty Buffer rather than a failure. A
				// missing file still fails.
				if (!retIntervalData.isEmpty()) {
					promise.complete(Buffer.buffer(convertByteArrayListToPrimitiveArray(retIntervalData)));
				} else {
					LOGGER.warn("no interval data in cachefile " + generateCacheFilePath(timestamp)
							+ " for specified interval " + timestamp);
					promise.complete(Buffer.buffer());
				}
			} catch (FileManagerException fme) {
				promise.fail(fme);
			}

		}).onFailure(promise::fail);

		return promise.future();
	}

	/**
	 * Private method that returns the list of directory entries (files or
	 * subdirectories) in the path specified by path. The filter regex is used
	 * to limit the directory entries returned by this method.
	 * 
	 * @param path
	 *            String representing the directory to be read
	 * @param filter
	 *            a String containing a regex used to filter the
	 *            subdirectories and files returned.
	 * @return Future list of String containing the list of subdirectory
	 *         and/or cache file paths.
	 */
	private Future<List<String>> getDirectoryEntries(String path, String filter) {
		Promise<List<String>> promise = Promise.promise();
		vFileSystem.readDir(path, filter, ar -> {
			if (ar.succeeded()) {
				promise.complete(ar.result());
			} else {
				promise.fail(ar.cause());
			}
		});
		return promise.future();
	}

	/**
	 * Returns an ArrayList of Long containing the timestamps in minutes since
	 * 1970 for each cachefileName in the FileManager.
	 * 
	 * @param handler
	 *            an AsyncResult handler called when the method completes
	 *            notifying successful complete or failure
	 */
	public void getCacheFileKeys(Handler<AsyncResult<ArrayList<Long>>> handler) {
		ArrayList<String> cachefileList = new ArrayList<>();
		Future<List<String>> getSubDirsFuture = getDirectoryEntries(baseDir.toString(), SUBDIR_FILTER_REGEX);
		getSubDirsFuture.onSuccess(subdirList -> {
			ArrayList<Future> readCachefileInSubDirFutureList = new ArrayList<>();
			for (String subdir : subdirList) {
				Future<List<String>> readSubDirCachefilesFuture = Future.future(listPromise -> {
					getDirectoryEntries(subdir, CACHEFILE_FILTER_REGEX).onSuccess(subDirEntries -> {
						// Keys come back in completion order, not sorted. Callers that need the
						// oldest must search for it.
						cachefileList.addAll(subDirEntries);
						listPromise.complete();
					}).onFailure(listPromise::fail);
				});
				readCachefileInSubDirFutureList.add(readSubDirCachefilesFuture);
			}
			// With no subdirectories the list is empty, all() succeeds, and the handler gets an
			// empty key list.
			CompositeFuture.all(readCachefileInSubDirFutureList).onComplete(ar -> {
				if (ar.succeeded()) {
					ArrayList<Long> keys = new ArrayList<>();
					try {
						for (String cachefile : cachefileList) {
							keys.add(FileManager.getCachefileTimestamp(cachefile));
						}
					} catch (IOException e) {
						handler.handle(Future.failedFuture(e.getCause()));
					}
					handler.handle(Future.succeededFuture(keys));
				} else {
					handler.handle(Future.failedFuture(ar.cause()));
				}
			});
		}).onFailure(failure -> {
			handler.handle(Future.failedFuture(failure.getCause()));
		});
	}

	/**
	 * This public method flushes a Cache File and its data.
	 * 
	 * @param timestamp
	 *            a complete local-time timestamp in minutes since 1970
	 * @param resultHandler
	 *            a Handler for AsyncResult to notify the caller of flush
	 *            success or failure
	 */
	public void flushCacheFile(long timestamp, Handler<AsyncResult<Void>> resultHandler) {

		String cachefile = generateCacheFilePath(timestamp);

		// Obtain a non-blocking lock on the cachefile and call the lock handler
		// to setup the
		// callback for when the lock is obtained.
		Handler<AsyncResult<Lock>> flushKeyGetCachefileLockHandler = new FlushKeyGetCachefileLockHandler(timestamp,
				resultHandler);
		// Uses the same path-named lock as writes, so a file is never deleted while a block is
		// being appended to it.
		vertx.sharedData().getLock(cachefile, flushKeyGetCachefileLockHandler);
	}

	private class FlushKeyGetCachefileLockHandler implements Handler<AsyncResult<Lock>> {
		private final Long timestampKey;
		private final Handler<AsyncResult<Void>> resultHandler;

		FlushKeyGetCachefileLockHandler(Long timestampKey, Handler<AsyncResult<Void>> resultHandler) {
			this.timestampKey = timestampKey;
			this.resultHandler = resultHandler;
		}

		@Override
		public void handle(AsyncResult<Lock> lockAsyncResult) {
			if (lockAsyncResult.succeeded()) {
				Lock cachefileLock = lockAsyncResult.result();
				String cachefile = generateCacheFilePath(timestampKey);
				Handler<AsyncResult<Void>> flushKeyDeleteCachefileHandler = new FlushKeyDeleteCachefileHandler(
						timestampKey, cachefileLock, resultHandler);
				vFileSystem.delete(cachefile, flushKeyDeleteCachefileHandler);
			} else {
				resultHandler.handle(Future.failedFuture(lockAsyncResult.cause()));
			}
		}
	}

	private class FlushKeyDeleteCachefileHandler implements Handler<AsyncResult<Void>> {
		private final Handler<AsyncResult<Void>> resultHandler;
		private final Long timestampKey;
		private final Lock cachefileLock;

		FlushKeyDeleteCachefileHandler(Long timestampKey, Lock cachefileLock,
				Handler<AsyncResult<Void>> resultHandler) {
			this.timestampKey = timestampKey;
			this.cachefileLock = cachefileLock;
			this.resultHandler = resultHandler;
		}

		@Override
		public void handle(AsyncResult<Void> deleteAsyncResult) {
			// The cachefile lock covers only the delete. Removal of empty subdirectories runs
			// under separate subdir locks.
			cachefileLock.release();
			if (deleteAsyncResult.succeeded()) {
				FlushKeyReadBaseDirHandler flushKeyReadBaseDirHandler = new FlushKeyReadBaseDirHandler(timestampKey,
						resultHandler);

				vFileSystem.readDir(baseDir.toString(), SUBDIR_FILTER_REGEX, flushKeyReadBaseDirHandler);
			} else {
				resultHandler.handle(Future.failedFuture(deleteAsyncResult.cause()));
			}
		}
	}

	private class FlushKeyReadBaseDirHandler implements Handler<AsyncResult<List<String>>> {
		private final Handler<AsyncResult<Void>> resultHandler;
		private final Long timestampKey;

		FlushKeyReadBaseDirHandler(Long timestampKey, Handler<AsyncResult<Void>> resultHandler) {
			this.timestampKey = timestampKey;
			this.resultHandler = resultHandler;
		}

		@Override
		public void handle(AsyncResult<List<String>> listAsyncResult) {
			if (listAsyncResult.failed()) {
				resultHandler.handle(Future.failedFuture(listAsyncResult.cause()));
			} else {
				if (listAsyncResult.result().size() > 1) {
					/*
					 * Empty subdirectories up to the one of the flushed Cache
					 * File are removed; the newest subdirectory is never
					 * removed, and with a single subdirectory nothing is done.
					 */
					List<String> subdirsList = listAsyncResult.result();
					String cachefileSubdir = generateSubDirPath(timestampKey);
					// Sorting by the month start puts the oldest subdir first. indexOf returns -1
					// when the flushed file's subdir is not listed, and then the loop below does
					// nothing.
					subdirsList.sort(Comparator.comparing(FileManager::getSubDirTimestamp));
					int idx = subdirsList.indexOf(cachefileSubdir);
					ArrayList<Future> subdirfuturesList = new ArrayList<>();
					for (int i = 0; (i <= idx) && (i < (subdirsList.size() - 1)); i++) {
						String subdir = subdirsList.get(i);
						Future<Void> subdirFuture = Future.future(voidPromise -> {
							FlushKeyReadSubDirHandler flushKeyReadSubDirHandler = new FlushKeyReadSubDirHandler(
									timestampKey, subdir, voidPromise, resultHandler);
							vFileSystem.readDir(subdir, CACHEFILE_FILTER_REGEX, flushKeyReadSubDirHandler);
						});
						subdirfuturesList.add(subdirFuture);
					}
					if (!subdirfuturesList.isEmpty()) {
						CompositeFuture.all(subdirfuturesList).onComplete(ar -> {
							if (ar.succeeded()) {
								resultHandler.handle(Future.succeededFuture());
							} else {
								resultHandler.handle(Future.failedFuture(ar.cause()));
							}
						});
					} else {
						resultHandler.handle(Future.succeededFuture());
					}
				} else {
					resultHandler.handle(Future.succeededFuture());
				}
			}
		}
	}

	private class FlushKeyReadSubDirHandler implements Handler<AsyncResult<List<String>>> {
		private final String subdir;
		private final Promise<Void> promise;

		FlushKeyReadSubDirHandler(Long timestampKey, String subdir, Promise<Void> promise,
				Handler<AsyncResult<Void>> resultHandler) {
			this.subdir = subdir;
			this.promise = promise;
		}

		@Override
		public void handle(AsyncResult<List<String>> listAsyncResult) {
			if (listAsyncResult.failed()) {
				promise.fail(listAsyncResult.cause());
			} else {
				// "Empty" means no entries match CACHEFILE_FILTER_REGEX. The lock name is the
				// subdir path, the same one writers take before mkdir and createFile.
				if (listAsyncResult.result().isEmpty()) {
					/* Obtain a shared-data lock on the subdirectory */
					vertx.sharedData().getLock(subdir, subdirLockAsyncResult -> {
						if (subdirLockAsyncResult.succeeded()) {
							Lock subdirLock = subdirLockAsyncResult.result();
							vFileSystem.delete(subdir, deleteAsyncResult -> {
								/*
								 * Release the lock on the subdirectory as soon
								 * as we know whether or not the delete
								 * succeeded.
								 */
								subdirLock.release();
								if (deleteAsyncResult.succeeded()) {
									promise.complete();
								} else {
									computeFailureOnFileDeletion(deleteAsyncResult);
								}
							});
						} else {
							promise.fail(subdirLockAsyncResult.cause());
						}
					});
				} else {
					promise.complete();
				}
			}
		}

		private void computeFailureOnFileDeletion(AsyncResult<Void> deleteAsyncResult) {
			/*
			 * Some CacheFiles may be written to a Subdirectory during the flush
			 * operation and the subdirectory maybe deleted, but then recreated
			 * by a client waiting on the shared data lock. So we quiet failures
			 * if the subdir doesn't exist.
			 */
			vFileSystem.exists(subdir, exists -> {
				if (exists.failed()) {
					promise.fail(exists.cause());
				} else {
					if (exists.succeeded() && Boolean.TRUE.equals(exists.result())) {
						promise.fail(deleteAsyncResult.cause());
					} else {
						promise.complete();
					}
				}
			});
		}
	}

	/**
	 * Write chain: cachefile lock, then cachefile exists check, then (if missing) subdir lock,
	 * subdir exists check, mkdir, createFile, and finally writeDataToCachefile. The cachefile lock
	 * is always taken before the subdir lock, and every failure path releases the locks it holds.
	 */
	private class WriteDataCachefileLockHandler implements Handler<AsyncResult<Lock>> {
		private final Long timestampKey;
		private final Buffer data;
		private final Handler<AsyncResult<Void>> resultHandler;

		WriteDataCachefileLockHandler(Long timestampKey, Buffer data, Handler<AsyncResult<Void>> resultHandler) {
			this.timestampKey = timestampKey;
			this.data = data;
			this.resultHandler = resultHandler;
		}

		@Override
		public void handle(AsyncResult<Lock> lockAsyncResult) {
			if (lockAsyncResult.succeeded()) {
				String cachefilePath = generateCacheFilePath(timestampKey);
				Handler<AsyncResult<Boolean>> writeDataCachefileExistsHandler = new WriteDataCachefileExistsHandler(
						timestampKey, data, lockAsyncResult.result(), resultHandler);
				vFileSystem.exists(cachefilePath, writeDataCachefileExistsHandler);
			} else {
				resultHandler.handle(Future.failedFuture(lockAsyncResult.cause()));
			}
		}
	}

	/**
	 * If the file exists, it is written holding only the cachefile lock. Otherwise the subdir lock
	 * is taken, so a concurrent flush cannot delete the subdirectory between its creation and the
	 * file's creation.
	 */
	private class WriteDataCachefileExistsHandler implements Handler<AsyncResult<Boolean>> {
		private final Long timestampKey;
		private final Buffer data;
		private final Lock cachefileLock;
		private final Handler<AsyncResult<Void>> resultHandler;

		WriteDataCachefileExistsHandler(Long timestampKey, Buffer data, Lock cachefileLock,
				Handler<AsyncResult<Void>> resultHandler) {
			this.timestampKey = timestampKey;
			this.data = data;
			this.cachefileLock = cachefileLock;
			this.resultHandler = resultHandler;
		}

		@Override
		public void handle(AsyncResult<Boolean> booleanAsyncResult) {
			if (booleanAsyncResult.succeeded()) {
				if (Boolean.TRUE.equals(booleanAsyncResult.result())) {
					String cachefilePath = generateCacheFilePath(timestampKey);
					writeDataToCachefile(timestampKey, data, cachefilePath, cachefileLock, resultHandler);
				} else {
					String subdirPath = generateSubDirPath(timestampKey);
					Handler<AsyncResult<Lock>> writeDataSubdirLockHandler = new WriteDataSubdirLockHandler(timestampKey,
							data, cachefileLock, resultHandler);
					vertx.sharedData().getLock(subdirPath, writeDataSubdirLockHandler);
				}
			} else {
				cachefileLock.release();
				resultHandler.handle(Future.failedFuture(booleanAsyncResult.cause()));
			}
		}
	}

	private class WriteDataSubdirLockHandler implements Handler<AsyncResult<Lock>> {
		private final Long keyTimestamp;
		private final Buffer data;
		private final Lock cachefileLock;
		private final Handler<AsyncResult<Void>> resultHandler;

		WriteDataSubdirLockHandler(Long keyTimestamp, Buffer data, Lock cachefileLock,
				Handler<AsyncResult<Void>> resultHandler) {
			this.keyTimestamp = keyTimestamp;
			this.data = data;
			this.cachefileLock = cachefileLock;
			this.resultHandler = resultHandler;
		}

		@Override
		public void handle(AsyncResult<Lock> lockAsyncResult) {
			if (lockAsyncResult.succeeded()) {
				Handler<AsyncResult<Boolean>> writeDataSubdirExistsHandler = new WriteDataSubdirExistsHandler(
						keyTimestamp, data, cachefileLock, lockAsyncResult.result(), resultHandler);
				vFileSystem.exists(generateSubDirPath(keyTimestamp), writeDataSubdirExistsHandler);
			} else {
				cachefileLock.release();
				resultHandler.handle(Future.failedFuture(lockAsyncResult.cause()));
			}
		}
	}

	private class WriteDataSubdirExistsHandler implements Handler<AsyncResult<Boolean>> {
		private final Long keyTimestamp;
		private final Buffer data;
		private final Lock cachefileLock;
		private final Lock subdirLock;
		private final Handler<AsyncResult<Void>> resultHandler;

		WriteDataSubdirExistsHandler(Long keyTimestamp, Buffer data, Lock cachefileLock, Lock subdirLock,
				Handler<AsyncResult<Void>> resultHandler) {
			this.keyTimestamp = keyTimestamp;
			this.data = data;
			this.cachefileLock = cachefileLock;
			this.subdirLock = subdirLock;
			this.resultHandler = resultHandler;
		}

		@Override
		public void handle(AsyncResult<Boolean> booleanAsyncResult) {
			if (booleanAsyncResult.succeeded()) {
				String cachefilePath = generateCacheFilePath(keyTimestamp);
				Handler<AsyncResult<Void>> writeDataCreateCachefileHandler = new WriteDataCreateCachefileHandler(
						keyTimestamp, data, cachefileLock, subdirLock, resultHandler);

				if (Boolean.TRUE.equals(booleanAsyncResult.result())) {
					vFileSystem.createFile(cachefilePath, writeDataCreateCachefileHandler);
				} else {
					/* Create the subdirectory and then the cache file */
					String subdirPath = generateSubDirPath(keyTimestamp);
					// mkdir creates only the last level, so baseDir must already exist. createFile
					// runs only if mkdir succeeded.
					Future<Void> mkdirFut = Future.future(voidPromise -> vFileSystem.mkdir(subdirPath, voidPromise));
					Future<Void> createCachefileFut = mkdirFut.compose(v -> {
						return Future
								.<Void>future(voidPromise -> vFileSystem.createFile(cachefilePath, voidPromise));
					});
					createCachefileFut.onComplete(writeDataCreateCachefileHandler);
				}
			} else {
				subdirLock.release();
				cachefileLock.release();
				resultHandler.handle(Future.failedFuture(booleanAsyncResult.cause()));
			}
		}
	}

	/**
	 * Owns the subdir lock for only as long as creation takes. The cachefile lock is handed on to
	 * writeDataToCachefile, which releases it.
	 */
	private class WriteDataCreateCachefileHandler implements Handler<AsyncResult<Void>> {
		private final Long keyTimestamp;
		private final Buffer data;
		private final Lock cachefileLock;
		private final Lock subdirLock;
		private final Handler<AsyncResult<Void>> resultHandler;

		WriteDataCreateCachefileHandler(Long keyTimestamp, Buffer data, Lock cachefileLock, Lock subdirLock,
				Handler<AsyncResult<Void>> resultHandler) {
			this.keyTimestamp = keyTimestamp;
			this.data = data;
			this.cachefileLock = cachefileLock;
			this.subdirLock = subdirLock;
			this.resultHandler = resultHandler;
		}

		@Override
		public void handle(AsyncResult<Void> voidAsyncResult) {
			// Release the subdirectory lock as soon as this method has been
			// called
			subdirLock.release();
			if (voidAsyncResult.succeeded()) {
				writeDataToCachefile(keyTimestamp, data, generateCacheFilePath(keyTimestamp), cachefileLock,
						resultHandler);
			} else {
				cachefileLock.release();
				resultHandler.handle(Future.failedFuture(voidAsyncResult.cause()));
			}
		}
	}

}
