package com.se.iotbridge.forum;

import java.util.Optional;

/**
 * Forum local ids are "device_measure" (devA_V); an EDM local id is ":" + a forum local id.
 */
public final class ForumServiceUtility {

    private ForumServiceUtility() {
    }

    public static String getForumLocalIdFromEDMLocalId(String edmLocalId) {
        return edmLocalId.startsWith(":") ? edmLocalId.substring(1) : edmLocalId;
    }

    /**
     * The text before the first '_'; a bare device id gives itself.
     */
    public static Optional<String> getDeviceIdPrefix(String id) {
        if (id == null || id.isEmpty()) {
            return Optional.empty();
        }
        int separator = id.indexOf('_');
        return Optional.of(separator < 0 ? id : id.substring(0, separator));
    }

    /**
     * The text after the first '_'.
     */
    public static Optional<String> getDeviceIdSuffix(String id) {
        int separator = id.indexOf('_');
        return separator < 0 ? Optional.empty() : Optional.of(id.substring(separator + 1));
    }
}
