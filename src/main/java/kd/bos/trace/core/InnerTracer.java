package kd.bos.trace.core;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.util.ThreadLocals;

/**
 * Keeps the traced spans that each thread has open.
 */
public class InnerTracer {

    private final ThreadLocal<Deque<MemSpan>> openSpans = ThreadLocals.create(ArrayDeque::new);

    public MemSpan start(String type, String name) {
        MemSpan span = new MemSpan(type, name);
        openSpans.get().push(span);
        return span;
    }

    public void finish(MemSpan span) {
        span.finish();
        openSpans.get().remove(span);
    }

    /**
     * True while the current thread has a traced span open.
     */
    public boolean isTracing() {
        return !openSpans.get().isEmpty();
    }
}
