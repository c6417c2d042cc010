package kd.bos.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Splits at any of the separators; each part is trimmed when trim is set, and empty parts are
     * dropped. For example "a, b,,c" split at ',' with trim gives "a", "b", "c".
     */
    public static String[] split(String s, boolean trim, char... separators) {
        List<String> parts = new ArrayList<>();
        String seps = new String(separators);
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || seps.indexOf(s.charAt(i)) >= 0) {
                String part = s.substring(start, i);
                if (trim) {
                    part = part.trim();
                }
                if (!part.isEmpty()) {
                    parts.add(part);
                }
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }
}
