package com.se.iotbridge.databuffer;

import java.nio.ByteBuffer;

/**
 * General class for representing bytes
 * Used as an entry for the queue
 */
public class BytesKeyValuePairs {
    /**
     * Sizes match a short (2 bytes) and a double (8 bytes). Readers step through serialized data
     * with these constants.
     */
    public static final short KEY_SIZE = 2;
    public static final short VALUE_SIZE = 8;
    private byte[] key = new byte[KEY_SIZE];
    private byte[] value = new byte[VALUE_SIZE];

    /**
     * Constructs a BytesKeyValuePairs from a short key and a double value.
     */
    public BytesKeyValuePairs(short inputKey, double inputValue) {
        setKey(inputKey);
        setValue(inputValue);
    }

    /**
     *
     * @return the entry size in bytes
     */
    public static int getKeyValueSize() {
        return KEY_SIZE + VALUE_SIZE;
    }

    /**
     * Get the key associated with the entry
     * @return the key as a byte array
     */
    public byte[] getKey() {
        // Returns the internal array, not a copy, so writes by the caller change this entry.
        return key;
    }

    /**
     * Sets the key for the entry given as
     * input parameter
     * @param key
     */
    private void setKey(short key) {
        // ByteBuffer defaults to big-endian, so the high byte of the key comes first.
        this.key = ByteBuffer.allocate(Short.BYTES).putShort((key)).array();
    }

    /**
     * Get the data param associated with the entry
     * @return the data param as a byte array
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * Sets the data param for the entry given as
     * input parameter
     * @param value a double value
     */
    private void setValue(double value) {
        // Stores the 8-byte IEEE 754 form of the double, in big-endian order.
        this.value = ByteBuffer.allocate(Double.BYTES).putDouble(value).array();
    }

    @Override
    public String toString() {
        return ByteBuffer.wrap(key).getShort() + ", " + ByteBuffer.wrap(value).getDouble();
    }
}
