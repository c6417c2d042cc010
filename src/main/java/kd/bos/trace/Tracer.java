/*
 * Static facade in which every method hands its arguments to TracerImpl unchanged, so tracing
 * behaviour is decided there.
 */
package kd.bos.trace;

import kd.bos.trace.tracer.TracerImpl;

/**
 * Static entry points of tracing.
 */
public class Tracer {

    /**
     * The two-argument form creates a span with isCrossNode set to false.
     */
    public static TraceSpan create(String type, String name) {
        return create(type, name, false);
    }

    public static TraceSpan create(String type, String name, boolean isCrossNode) {
        return TracerImpl.create(type, name, isCrossNode);
    }

    public static boolean isTracing() {
        return TracerImpl.isTracing();
    }

    public static void addTag(String key, String value, boolean force) {
        TracerImpl.addTag(key, value, force);
    }

    public static TraceSpan getCurrentSpan() {
        return TracerImpl.getCurrent();
    }
}
