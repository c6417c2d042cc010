package kd.bos.trace;

import kd.bos.trace.core.MemSpan;

/**
 * A timed unit of work; closing it ends it.
 */
public interface TraceSpan extends AutoCloseable {

    default void addTag(String key, String value) {
        addTag(key, value, false);
    }

    /**
     * A tag is kept when forced, or when its tag switch is on.
     */
    void addTag(String key, String value, boolean force);

    void logEvent(String event);

    /**
     * Milliseconds since the span began.
     */
    int getCost();

    /**
     * The span kept in memory; null when nothing is traced.
     */
    MemSpan getInnerSpan();

    @Override
    void close();
}
