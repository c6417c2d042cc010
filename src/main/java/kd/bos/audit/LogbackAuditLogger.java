package kd.bos.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the audit log through the slf4j log; chosen by audit.log.enable.
 */
public class LogbackAuditLogger {

    private static final Logger logger = LoggerFactory.getLogger(LogbackAuditLogger.class);

    public static void log(String msg) {
        logger.warn(msg);
    }
}
