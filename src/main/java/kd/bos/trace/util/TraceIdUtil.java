package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.util.ThreadLocals;

/**
 * The current thread's trace id, kept in hexadecimal.
 */
public class TraceIdUtil {

    private static final ThreadLocal<String> currentTraceId = ThreadLocals.create();

    /**
     * Makes a new random, non-negative id current and returns it.
     */
    public static long createTraceId() {
        long id = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
        currentTraceId.set(idToHex(id));
        return id;
    }

    public static void setCurrentTraceId(String traceId) {
        currentTraceId.set(traceId);
    }

    public static String getCurrentTraceId() {
        return currentTraceId.get();
    }

    public static String idToHex(long id) {
        return Long.toHexString(id);
    }
}
