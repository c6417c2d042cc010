/*
 * Loads the trace switches from a properties resource once at class load and answers every lookup
 * from that data.
 */
package kd.bos.trace.tracer;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The trace switches shipped in trace-enable.properties beside this class, read once.
 */
public class EnableConfig {

    private static final Logger logger = LoggerFactory.getLogger(EnableConfig.class);
    private static final Properties properties = new Properties();

    static {
        // The resource is resolved relative to this class's package; if it is absent, the stream
        // is null, load throws, and the catch below handles it.
        try (InputStream in = EnableConfig.class.getResourceAsStream("trace-enable.properties")) {
            properties.load(in);
        } catch (Exception e) {
            // A load failure is only logged, so lookups for keys that were not read answer null.
            logger.warn("trace switches not loaded", e);
        }
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
}
