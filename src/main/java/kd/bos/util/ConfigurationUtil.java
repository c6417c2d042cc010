package kd.bos.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings are system properties. A change made through setProperty is announced to the listeners
 * observing that key.
 */
public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    public static boolean getBoolean(String key, boolean defaultValue) {
        String v = System.getProperty(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Changes a setting at run time: sets the system property (a null value removes it), then
     * calls the listeners of that key.
     */
    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        for (ConfigurationChangeListener listener : listeners.getOrDefault(key, Collections.emptyList())) {
            listener.onChange(key, value);
        }
    }
}
