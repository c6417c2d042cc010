package kd.bos.trace.tracer;

import kd.bos.trace.core.MemSpan;
import kd.bos.util.ThreadLocals;

/**
 * A span kept in memory for the thread's statistics, recorded in TracerImpl.getInstrumentMap()
 * with the time it began. It is current from its creation until it is closed.
 */
public class MemSpanTrace {

    private static final ThreadLocal<MemSpanTrace> current = ThreadLocals.create();

    private final MemSpan span;
    private final MemSpanTrace previous;

    private MemSpanTrace(MemSpan span) {
        this.span = span;
        this.previous = current.get();
    }

    public static MemSpanTrace create(String type, String name) {
        MemSpanTrace trace = new MemSpanTrace(new MemSpan(type, name));
        TracerImpl.getInstrumentMap().put(trace.span, trace.span.getStartTime());
        current.set(trace);
        return trace;
    }

    public static MemSpanTrace getCurrent() {
        return current.get();
    }

    public void addTag(String key, String value) {
        span.addTag(key, value);
    }

    public void close() {
        span.finish();
        if (current.get() == this) {
            current.set(previous);
        }
    }
}
