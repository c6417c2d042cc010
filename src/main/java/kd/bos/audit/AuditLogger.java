package kd.bos.audit;

/**
 * Writes the audit log to the standard output, one entry a call.
 */
public class AuditLogger {

    public static void log(String msg) {
        System.out.println("[audit] " + msg);
    }

    /**
     * Writes a message of the cost item; returns whether anything was written.
     */
    public static boolean report(CostItem ci, String msg) {
        if (msg == null || msg.isEmpty()) {
            return false;
        }
        log(ci.getName() + ": " + msg);
        return true;
    }
}
