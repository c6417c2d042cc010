/*
 * Reads one system property by key, answering null when it is unset.
 */
package kd.bos.util;

public class SystemProperties {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
