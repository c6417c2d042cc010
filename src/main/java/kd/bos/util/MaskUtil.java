package kd.bos.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks request data before it is logged. Settings: mask.enable (off by default),
 * mask.reserve.length (3), mask.whitelist.keys (comma-separated keys whose values stay readable)
 * and mask.whitelist.norecurse (off: values nested in a white-listed value are still masked).
 */
public class MaskUtil {

    /**
     * A nested "key":"value" pair, or key=value pair, inside a value.
     */
    private static final Pattern NESTED = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"|([\\w.]+)=([^&;,\\s\"}]*)");

    public static boolean enable() {
        return Boolean.getBoolean("mask.enable");
    }

    public static int getReserveLength() {
        return Integer.getInteger("mask.reserve.length", 3);
    }

    public static boolean isWhiteListNoRecurse() {
        return Boolean.getBoolean("mask.whitelist.norecurse");
    }

    public static List<String> getWhiteKeys() {
        return Arrays.asList(StringUtils.split(System.getProperty("mask.whitelist.keys", ""), true, ','));
    }

    public static boolean needMask(String key) {
        return !getWhiteKeys().contains(key);
    }

    /**
     * Keeps the first reserveLength characters and turns the others into '*'; all of them when the
     * text is no longer than reserveLength.
     */
    public static String maskString(String s, int reserveLength) {
        int keep = s.length() > reserveLength ? reserveLength : 0;
        StringBuilder sb = new StringBuilder(s.substring(0, keep));
        for (int i = keep; i < s.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    /**
     * The value of a key that is not white-listed.
     */
    public static String maskValueString(String value, int reserveLength) {
        return maskString(value, reserveLength);
    }

    /**
     * The value of a white-listed key stays readable; unless noRecurse, the values of keys nested
     * in it that are not white-listed are masked.
     */
    public static String maskValueString(String value, int reserveLength, boolean noRecurse) {
        if (noRecurse) {
            return value;
        }
        List<String> whiteKeys = getWhiteKeys();
        Matcher m = NESTED.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int group = m.group(1) != null ? 1 : 3;
            if (!whiteKeys.contains(m.group(group))) {
                String masked = maskString(m.group(group + 1), reserveLength);
                String pair = value.substring(m.start(), m.start(group + 1)) + masked + value.substring(m.end(group + 1), m.end());
                m.appendReplacement(sb, Matcher.quoteReplacement(pair));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
