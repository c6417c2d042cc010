package kd.bos.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records which named features are used; each is logged on its first use.
 */
public class Probe {

    private static final Logger logger = LoggerFactory.getLogger(Probe.class);
    private static final Set<String> touched = ConcurrentHashMap.newKeySet();

    public static void touch(String name) {
        if (touched.add(name)) {
            logger.info("feature used: {}", name);
        }
    }
}
