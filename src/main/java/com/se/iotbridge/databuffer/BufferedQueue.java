package com.se.iotbridge.databuffer;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Class for buffering data
 */
public class BufferedQueue extends ConcurrentLinkedDeque<BytesKeyValuePairs> {

    /**
     * vertx buffer for loading and storing data
     */
    private transient Buffer dataBuffer;

    /**
     * Private so instances are created only through createBufferedQueue.
     */
    private BufferedQueue() {
        super();
    }

    /**
     * Convert a list of {@link BytesKeyValuePairs} to an Byte Array then
     * load it to a vertx {@link Buffer}
     * @return Return a vertx {@link Buffer}
     */
    public Future<Buffer> toVertxBuffer() {
        // An empty queue fails the returned future with FAILED_TO_GET_BYTE_ARRAY. Any exception
        // during conversion fails it with the exception message only.
        Promise<Buffer> promise = Promise.promise();
        try {
            byte[] byteArrayResult = convertQueueToByteArray();

            if (byteArrayResult.length > 0) {
                // The result is kept in dataBuffer, so it stays referenced until the next
                // conversion replaces it.
                dataBuffer = Buffer.buffer(byteArrayResult);
            } else {
                promise.tryFail(DataBufferConstants.FAILED_TO_GET_BYTE_ARRAY);
            }
            promise.complete(dataBuffer);
        } catch (Exception e) {
            promise.tryFail(e.getMessage());
        }
        return promise.future();
    }

    /**
     * Convert the buffered measurements to an array of bytes
     * @return if successful the array of bytes is returned otherwise
     *  and empty array is returned
     */
    private byte[] convertQueueToByteArray() {
        // A snapshot of the entries sizes the array, so entries added or removed meanwhile by
        // another thread cannot overrun it or leave it part empty. Each entry takes
        // getKeyValueSize() bytes, so three entries give a 30-byte array.
        BytesKeyValuePairs[] entries = this.toArray(new BytesKeyValuePairs[0]);
        byte[] bytes = new byte[entries.length * BytesKeyValuePairs.getKeyValueSize()];
        int byteIndex = 0;

        // Fill the byte array
        for (BytesKeyValuePairs tmp : entries) {
            // Entries are written in queue order, each as its 2 key bytes followed by its 8 value
            // bytes. decodeFileData reads records back in this layout.
            for (int i = 0; i < BytesKeyValuePairs.KEY_SIZE; i++) {
                bytes[byteIndex++] = tmp.getKey()[i];
            }
            for (int j = 0; j < BytesKeyValuePairs.VALUE_SIZE; j++) {
                bytes[byteIndex++] = tmp.getValue()[j];
            }
        }
        return bytes;
    }

    /**
     * Create the {@link BufferedQueue} object
     * @return the created {@link BufferedQueue} object
     */
    public static BufferedQueue createBufferedQueue() {
        return new BufferedQueue();
    }
}
