/*
 * Keeps a separate map of arbitrary keys to values for each thread; put, get and exists all act on
 * the calling thread's own map.
 */
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

/**
 * Values carried by the current thread.
 */
public class ThreadTruck {

    private static final ThreadLocal<Map<Object, Object>> values = ThreadLocals.create(HashMap::new);

    public static void put(Object key, Object value) {
        values.get().put(key, value);
    }

    public static Object get(Object key) {
        return values.get().get(key);
    }

    /**
     * Unlike get, this tells a key stored with a null value apart from a key that is missing.
     */
    public static boolean exists(Object key) {
        return values.get().containsKey(key);
    }
}
