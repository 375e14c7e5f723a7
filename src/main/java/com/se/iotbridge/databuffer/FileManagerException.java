/*
 * A checked exception that always carries both a message and its cause.
 */
package com.se.iotbridge.databuffer;

public class FileManagerException extends Exception {

    public FileManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
