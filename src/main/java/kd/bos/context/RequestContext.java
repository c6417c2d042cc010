package kd.bos.context;

import kd.bos.audit.Audit;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ThreadLocals;

/**
 * The request that the current thread serves.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> current = ThreadLocals.create();

    private Audit audit;

    public static RequestContext get() {
        return current.get();
    }

    public static void set(RequestContext rc) {
        current.set(rc);
    }

    /**
     * The request's Audit, made on the first call with the thread's current trace id.
     */
    public Audit getAudit() {
        if (audit == null) {
            audit = new Audit(TraceIdUtil.getCurrentTraceId());
        }
        return audit;
    }
}
