/*
 * Builds one StorageReporter per governance data type when the class loads, then answers every
 * lookup with that same reporter.
 */
package kd.bos.govern;

import java.util.EnumMap;
import java.util.Map;

public class StorageReporterFactory {

    private static final Map<GovernDataType, StorageReporter> reporters = new EnumMap<>(GovernDataType.class);

    static {
        for (GovernDataType type : GovernDataType.values()) {
            reporters.put(type, new StorageReporter(type));
        }
    }

    public static StorageReporter getStorageReporter(GovernDataType type) {
        return reporters.get(type);
    }
}
