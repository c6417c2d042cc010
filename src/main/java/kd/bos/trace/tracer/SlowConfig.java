package kd.bos.trace.tracer;

/**
 * Slow thresholds per span type.
 */
public class SlowConfig {

    /**
     * The threshold in ms from the setting trace.slowtime.&lt;type&gt;, 3000 when unset; read on
     * every call.
     */
    public static long getSlowTime(String type) {
        return Long.getLong("trace.slowtime." + type, 3000L);
    }
}
