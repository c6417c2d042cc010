package kd.bos.bundle;

/**
 * Localized text lookup. No text bundle is shipped: a lookup answers its default text where the
 * call gives one, else the key itself.
 */
public class Resources {

    public static String getString(String project, String key, Object... args) {
        return key;
    }

    public static String get(String project, String key, String defaultText) {
        return defaultText;
    }
}
