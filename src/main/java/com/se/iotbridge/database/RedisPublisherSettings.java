/*
 * Holds the publisher's optional output format; a null format reads back as an empty Optional.
 */
package com.se.iotbridge.database;

import java.util.Optional;

public class RedisPublisherSettings {
    private final String format;

    public RedisPublisherSettings(String format) {
        this.format = format;
    }

    public Optional<String> getFormat() {
        return Optional.ofNullable(format);
    }
}
