package kd.bos.audit;

import java.io.Serializable;

/**
 * The thresholds of a cost item. A negative threshold is not checked.
 */
public class CostThreshold implements Serializable {
    private static final long serialVersionUID = 2306712409585735640L;

    private final int times;
    private final long costs;
    private final long maxCost;
    private final boolean warnningImmediately;
    private final boolean throwException;

    public CostThreshold(int times, long costs, long maxCost, boolean warnningImmediately, boolean throwException) {
        this.times = times;
        this.costs = costs;
        this.maxCost = maxCost;
        this.warnningImmediately = warnningImmediately;
        this.throwException = throwException;
    }

    public int getTimes() {
        return times;
    }

    public long getCosts() {
        return costs;
    }

    public long getMaxCost() {
        return maxCost;
    }

    public boolean withTimes() {
        return times >= 0;
    }

    public boolean withCosts() {
        return costs >= 0;
    }

    public boolean withMaxCost() {
        return maxCost >= 0;
    }

    /**
     * Report the item as soon as it passes a threshold, not only when the request ends.
     */
    public boolean isWarnningImmediately() {
        return warnningImmediately;
    }

    public boolean isThrowException() {
        return throwException;
    }
}
