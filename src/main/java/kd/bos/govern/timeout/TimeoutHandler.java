package kd.bos.govern.timeout;

import kd.bos.Constants;
import kd.bos.trace.tracer.TraceSpanImpl;

/**
 * Stops a request that has run past its time limit.
 */
public class TimeoutHandler {

    /**
     * With the setting web.request.timeout.enable on, throws once the thread's outermost open span
     * has run longer than web.request.timeout ms (60000 by default); otherwise does nothing.
     */
    public void handleTimeout() {
        if (!Boolean.getBoolean(Constants.WEB_REQUEST_TIMEOUT_ENABLE)) {
            return;
        }
        TraceSpanImpl request = TraceSpanImpl.getOutermost();
        long limit = Long.getLong("web.request.timeout", 60000L);
        int cost = request == null ? 0 : request.getCost();
        if (cost > limit) {
            throw new RuntimeException("request timed out: " + cost + "ms > " + limit + "ms");
        }
    }
}
