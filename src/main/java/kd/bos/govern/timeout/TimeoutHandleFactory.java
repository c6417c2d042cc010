/*
 * Hands every caller the same TimeoutHandler, built once at class load.
 */
package kd.bos.govern.timeout;

public class TimeoutHandleFactory {

    private static final TimeoutHandler handler = new TimeoutHandler();

    public static TimeoutHandler get() {
        return handler;
    }
}
