/*
 * Checked exception for data buffer errors, built only from a message string.
 */
package com.se.iotbridge.databuffer;

public class DataBufferException extends Exception {

    DataBufferException(String message) {
        super(message);
    }
}
