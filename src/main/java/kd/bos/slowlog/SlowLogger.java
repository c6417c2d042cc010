/*
 * Collects reports of slow operations in three categories, WEB, RPC and JDBC. Formatted messages
 * go to an SLF4J logger at a level fixed when the class loads, and plain messages go to an
 * optional subclass instance. Each category also has a KDCounter metric and a running AtomicLong
 * total. A caller such as JdbcTrace logs a message, then calls increase and count with the same
 * type string, and getTotal reads the totals back. All state is static and is set up by the static
 * initializer at the end of the class.
 */
package kd.bos.slowlog;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.monitor.sdk.KDCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SlowLogger {

    private static final Logger logger;
    private static final String LEVEL;
    private static final KDCounter COUNTER_SLOW_WEB;
    private static final KDCounter COUNTER_SLOW_RPC;
    private static final KDCounter COUNTER_SLOW_JDBC;
    private static final AtomicLong SLOW_WEB_TOTAL;
    private static final AtomicLong SLOW_RPC_TOTAL;
    private static final AtomicLong SLOW_JDBC_TOTAL;
    /**
     * Receives the one-argument log calls. It is null until setInstance is called, and each later
     * call replaces it.
     */
    private static SlowLogger instance;

    public SlowLogger() {
    }

    public static void setInstance(SlowLogger logger) {
        instance = logger;
    }

    /**
     * While no instance has been set, the message is dropped without any output.
     */
    public static void log(String message) {
        if (instance != null) {
            instance.log0(message);
        }

    }

    protected abstract void log0(String message);

    /**
     * The level check ignores case. Any value other than warn, info or debug, including the
     * default "error", logs at error.
     */
    public static void log(String message, Object... args) {
        if ("warn".equalsIgnoreCase(LEVEL)) {
            logger.warn(message, args);
        } else if ("info".equalsIgnoreCase(LEVEL)) {
            logger.info(message, args);
        } else if ("debug".equalsIgnoreCase(LEVEL)) {
            logger.debug(message, args);
        } else {
            logger.error(message, args);
        }

    }

    /**
     * The monitor switch is read again on every call, so a runtime change to
     * SlowLogger.monitor.enable takes effect at once. Only "true" in any case enables counting, so
     * "yes" disables it. Types other than WEB, RPC and JDBC are ignored. While counting is
     * enabled, a null type makes the string switch throw NullPointerException.
     */
    public static void count(String type) {
        boolean result = false;

        try {
            String monitorEnable = System.getProperty("SlowLogger.monitor.enable", "true");
            result = Boolean.parseBoolean(monitorEnable);
        } catch (IllegalArgumentException | NullPointerException e) {
            ;
        }

        if (result) {
            switch (type) {
                case "WEB":
                    COUNTER_SLOW_WEB.inc();
                    break;
                case "RPC":
                    COUNTER_SLOW_RPC.inc();
                    break;
                case "JDBC":
                    COUNTER_SLOW_JDBC.inc();
            }
        }

    }

    /**
     * Adds delta to the running total for the type. An unknown type leaves every total unchanged.
     */
    public static void increase(long delta, String type) {
        switch (type) {
            case "WEB":
                SLOW_WEB_TOTAL.addAndGet(delta);
                break;
            case "RPC":
                SLOW_RPC_TOTAL.addAndGet(delta);
                break;
            case "JDBC":
                SLOW_JDBC_TOTAL.addAndGet(delta);
        }

    }

    /**
     * Returns 0 for any type other than the three known ones.
     */
    public static long getTotal(String type) {
        long result = 0L;
        switch (type) {
            case "WEB":
                result = SLOW_WEB_TOTAL.get();
                break;
            case "RPC":
                result = SLOW_RPC_TOTAL.get();
                break;
            case "JDBC":
                result = SLOW_JDBC_TOTAL.get();
        }

        return result;
    }

    static {
        logger = LoggerFactory.getLogger(SlowLogger.class);
        // This property is read only once, so later changes to slowlogger.level are not seen by
        // log(String, Object...).
        LEVEL = System.getProperty("slowlogger.level", "error");
        COUNTER_SLOW_WEB = KDCounter.build("slow_logger_web", "Number of web slow log");
        COUNTER_SLOW_RPC = KDCounter.build("slow_logger_rpc", "Number of rpc slow log");
        COUNTER_SLOW_JDBC = KDCounter.build("slow_logger_jdbc", "Number of jdbc slow log");
        SLOW_WEB_TOTAL = new AtomicLong(0L);
        SLOW_RPC_TOTAL = new AtomicLong(0L);
        SLOW_JDBC_TOTAL = new AtomicLong(0L);
    }
}
