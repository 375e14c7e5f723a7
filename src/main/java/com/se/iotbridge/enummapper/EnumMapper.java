package com.se.iotbridge.enummapper;

import com.se.gxl.app.log.Logger;
import com.se.gxl.app.log.LoggerFactory;
import com.se.iotbridge.databuffer.DataBuffer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The texts of enum measures, by forum local id and number, kept in EnumMap_v1.ser in the cache
 * folder, a line a value: "forum local id||number||text".
 */
public class EnumMapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnumMapper.class);
    private static final String ENUM_MAP_FILE_NAME = "EnumMap_v1.ser";
    private static final String SEPARATOR = "||";

    private final Map<String, Map<Double, String>> textsByLocalId = new ConcurrentHashMap<>();

    private static Path getFilePath() {
        return Paths.get(DataBuffer.getCachePath(false), ENUM_MAP_FILE_NAME);
    }

    /**
     * Loads the file; with no file there are no texts.
     */
    public void deserialize() throws IOException {
        textsByLocalId.clear();
        if (!Files.exists(getFilePath())) {
            return;
        }
        for (String line : Files.readAllLines(getFilePath())) {
            String[] parts = line.split("\\|\\|", 3);
            if (parts.length == 3) {
                textsByLocalId.computeIfAbsent(parts[0], id -> new HashMap<>())
                        .put(Double.valueOf(parts[1]), parts[2]);
            }
        }
    }

    public void serialize() throws IOException {
        List<String> lines = new ArrayList<>();
        textsByLocalId.forEach((localId, texts) ->
                texts.forEach((number, text) -> lines.add(localId + SEPARATOR + number + SEPARATOR + text)));
        Files.write(getFilePath(), lines);
    }

    public boolean hasMapping(String localId) {
        return textsByLocalId.containsKey(localId);
    }

    /**
     * The text of that number, or the number as text when it has none.
     */
    public String getMappingString(String localId, double value) {
        return textsByLocalId.getOrDefault(localId, Map.of()).getOrDefault(value, String.valueOf(value));
    }

    public void remove(Predicate<String> localIdFilter) {
        textsByLocalId.keySet().removeIf(localIdFilter);
    }

    /**
     * Forgets every text and deletes the file.
     */
    public void cleanupEnumMap() {
        textsByLocalId.clear();
        try {
            Files.deleteIfExists(getFilePath());
        } catch (IOException e) {
            LOGGER.error("Fail to delete " + ENUM_MAP_FILE_NAME, e);
        }
    }
}
