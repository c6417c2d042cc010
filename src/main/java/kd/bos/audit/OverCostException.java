package kd.bos.audit;

/**
 * Thrown when a cost item marked throwException passes its thresholds.
 */
public class OverCostException extends RuntimeException {
    private static final long serialVersionUID = -2830947281536431772L;

    public OverCostException(String message) {
        super(message);
    }
}
