package kd.bos.util.resource;

/**
 * Localized text lookup. No text bundle is shipped: a lookup answers its default text.
 */
public class Resources {

    public static String getString(String defaultText, String key, String project, Object... args) {
        return defaultText;
    }
}
