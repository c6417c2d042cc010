package kd.bos.util.hint;

import kd.bos.util.ThreadLocals;

/**
 * The SQL hint text of the current thread, put in front of the SQL it traces.
 */
public class SQLHintUtils {

    private static final ThreadLocal<String> hints = ThreadLocals.create(() -> "");

    public static String getSQLHints() {
        return hints.get();
    }

    public static void setSQLHints(String sqlHints) {
        hints.set(sqlHints == null ? "" : sqlHints);
    }
}
