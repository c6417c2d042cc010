package kd.bos.thread;

/**
 * Appends the trace id to the current thread's name, replacing one appended before.
 */
public class SetThreadName {

    private static final String MARK = " traceId=";

    public static void setTraceId(String traceId) {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        int i = name.indexOf(MARK);
        if (i >= 0) {
            name = name.substring(0, i);
        }
        thread.setName(name + MARK + traceId);
    }
}
