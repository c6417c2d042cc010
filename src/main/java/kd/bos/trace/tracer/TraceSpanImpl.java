package kd.bos.trace.tracer;

import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.core.MemSpan;
import kd.bos.util.ThreadLocals;

/**
 * A span that is the thread's current one from its creation until it is closed, when the span it
 * replaced is current again. An empty span traces nothing but still times itself.
 */
public class TraceSpanImpl implements TraceSpan {

    private static final ThreadLocal<TraceSpanImpl> current = ThreadLocals.create();

    private final String type;
    private final MemSpan span;
    private final TraceSpanImpl previous;
    private final long startTime = System.currentTimeMillis();
    private boolean closed;

    public TraceSpanImpl(String type, String name, boolean isCrossNode) {
        this(type, TracerImpl.getInnerTracer().start(type, name));
    }

    private TraceSpanImpl(String type, MemSpan span) {
        this.type = type;
        this.span = span;
        this.previous = current.get();
        current.set(this);
    }

    public static TraceSpanImpl createEmpty(String type, String name) {
        return new TraceSpanImpl(type, null);
    }

    public static TraceSpanImpl getCurrent() {
        return current.get();
    }

    /**
     * The first span still open on the thread, the one that all others run inside.
     */
    public static TraceSpanImpl getOutermost() {
        TraceSpanImpl span = current.get();
        while (span != null && span.previous != null) {
            span = span.previous;
        }
        return span;
    }

    @Override
    public void addTag(String key, String value, boolean force) {
        if (span != null && (force || TraceConfig.isTagEnable(type, key))) {
            span.addTag(key, value);
        }
    }

    @Override
    public void logEvent(String event) {
        if (span != null && TraceConfig.isEventEnable(type, event)) {
            span.logEvent(event);
        }
    }

    @Override
    public int getCost() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    @Override
    public MemSpan getInnerSpan() {
        return span;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (span != null) {
            TracerImpl.getInnerTracer().finish(span);
        }
        if (current.get() == this) {
            current.set(previous);
        }
    }
}
