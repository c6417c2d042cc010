package kd.bos.util;

/**
 * Marks an exception that is ignored on purpose.
 */
public class DisCardUtil {

    public static void discard() {
    }
}
