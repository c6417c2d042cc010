/*
 * Instruments JDBC statement execution. executeBefore opens a trace span and an in-memory span
 * that carry the SQL and any sharding details, then starts a timer whose context it stores in
 * ThreadTruck. executeAfter, called later on the same thread, finds the spans and the timer
 * context again as current per-thread state rather than through arguments. It closes both spans,
 * records slow SQL, tags the database component and stops the timer so that a threshold meter can
 * be marked. Slow SQL goes to SlowLogger with a stack trace and the SQL that ran before it on the
 * same connection, which a thread-local tracks. Two gauges expose the timer's mean and max through
 * JMX.
 */
package kd.bos.trace.instrument.jdbc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.govern.GovernConfigs;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.ksql.DbType;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.metric.Gauger;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.ShardingStats;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.trace.tracer.SlowConfig;
import kd.bos.trace.tracer.TraceSpanImpl;
import kd.bos.util.JmxUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.util.hint.SQLHintUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcTrace {

    private static final Pattern PATTERN_DB_URL = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}):(\\d+)");
    /**
     * Maps each connection URL to its parsed ip:port list, or to the URL itself when nothing
     * matches. Entries are only ever added.
     */
    private static final Map<String, String> urlMap = new ConcurrentHashMap<>(8);
    private static final Logger logger = LoggerFactory.getLogger(JdbcTrace.class);

    private static final Timer timer = MetricSystem.timer("kd.metrics.sql.execute");
    /**
     * ThreadTruck key under which executeBefore leaves the running timer context for executeAfter.
     */
    private static final String contextKey = "jdbc.timer.context";

    /**
     * Each execution marks only the highest threshold it exceeds, so the meters count separate
     * ranges rather than cumulative ones.
     */
    private static final Meter second1 = MetricSystem.meter("kd.metrics.sql.execute.slow1second"); // 1s
    private static final Meter second5 = MetricSystem.meter("kd.metrics.sql.execute.slow5second"); // 5s
    private static final Meter second10 = MetricSystem.meter("kd.metrics.sql.execute.slow10second"); // 10s
    private static final Meter second30 = MetricSystem.meter("kd.metrics.sql.execute.slow30second"); // 30s
    private static final Meter second60 = MetricSystem.meter("kd.metrics.sql.execute.slow60second"); // 60s

    static {
        // Both gauges read Mean and Max of the kd.metrics.sql.execute timer through JMX and report
        // 0 when the attribute is unavailable.
        MetricSystem.gauge("kd.metrics.sql.execute.mean", () -> {
            Gauger<Object> metricsObj = new Gauger<>();
            metricsObj.setValueSupplier(() -> {
                Object mean = JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute,type=timers", "Mean");
                return mean == null ? 0 : mean;
            });
            return metricsObj;
        });

        MetricSystem.gauge("kd.metrics.sql.execute.max", () -> {
            Gauger<Object> metricsObj = new Gauger<>();
            metricsObj.setValueSupplier(() -> {
                Object max = JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute,type=timers", "Max");
                return max == null ? 0 : max;
            });
            return metricsObj;
        });
    }

    /**
     * Per-thread pair {SQL text, connection} holding the last SQL recorded by outputSlowLogger.
     */
    private static final ThreadLocal<Object[]> thPreviousSQL = ThreadLocals.create();

    private static final Class<?> kdconnectionCls;

    static {
        try {
            // KDConnection is loaded by name so it can be passed to Connection.unwrap. A failure
            // here aborts class initialization.
            kdconnectionCls = Class.forName("kd.bos.ksql.shell.KDConnection");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * 开始
     **/
    public static void executeBefore(String sql, String method) {
        // Runs before any span or timer exists, so nothing is left open if it throws.
        TimeoutHandleFactory.get().handleTimeout();

        TraceSpan traceSpan = Tracer.create("jdbc", method, true);

        ShardingStats shardingSql = ShardingStats.get();
        if (shardingSql != null) {
            traceSpan.addTag("originalSQL", shardingSql.getOriginalSQL(), false);
            traceSpan.addTag("shardingCount", shardingSql.getShardingCount() + "", false);
        }
        // Any current SQL hints are put in front of the SQL in the tag.
        traceSpan.addTag("sql", SQLHintUtils.getSQLHints() + sql, false);

        MemSpanTrace memSpanTrace = MemSpanTrace.create("jdbc", method);
        if (shardingSql != null) {
            memSpanTrace.addTag("originalSQL", shardingSql.getOriginalSQL());
            memSpanTrace.addTag("shardingCount", shardingSql.getShardingCount() + "");
        }
        memSpanTrace.addTag("sql", SQLHintUtils.getSQLHints() +sql);

        // executeAfter stops this context, and the elapsed nanoseconds decide which slow meter is
        // marked.
        Timer.Context context =  timer.time();
        ThreadTruck.put(contextKey, context);
    }

    /**
     * 结束
     **/
    public static void executeAfter(String sql, Throwable error, Connection con) {
        // The memory span is closed before the try block, so it is closed even when a later step
        // throws.
        MemSpanTrace span = MemSpanTrace.getCurrent();
        if(span != null) span.close();
        try {
            KDConnection kdConnection;
            // A connection that is not a KDConnection is unwrapped. If unwrapping fails or con is
            // null, the exception is caught below and every later step is skipped.
            if (con instanceof KDConnection) {
                kdConnection = (KDConnection) con;
            } else {
                kdConnection = (KDConnection) con.unwrap(kdconnectionCls);
            }
            // A null SQL skips slow logging and leaves the previous-SQL record unchanged.
            if(sql != null){
                outputSlowLogger(kdConnection, sql);
            }
            setComponentTag(kdConnection);

            if (error != null) {
                Tracer.addTag("exception", error.getMessage(), true);
            }
            
            // The span is closed only after the SQL, component and exception tags above have been
            // added.
            TraceSpan traceSpan = TraceSpanImpl.getCurrent();
            if(traceSpan != null){
            	traceSpan.close();
            }
            // 统计指标
            Timer.Context context = (Timer.Context) ThreadTruck.get(contextKey);
            if(context != null){
                long elapse = context.stop();
                // Elapsed time is in nanoseconds, so 60 * 1000 * 1000000L is 60 s. A 7 s run (7e9
                // ns) exceeds 5 s but not 10 s, so only second5 is marked. A run of at most 1 s
                // marks nothing.
                if (elapse > 60 * 1000 * 1000000L) {
                    second60.mark();
                } else if (elapse > 30 * 1000 * 1000000L) {
                    second30.mark();
                } else if (elapse > 10 * 1000 * 1000000L) {
                    second10.mark();
                } else if (elapse > 5 * 1000 * 1000000L) {
                    second5.mark();
                } else if (elapse > 1000 * 1000000L) {
                    second1.mark();
                }
            }
        } catch (Exception e) {
            // Only the exception's text is logged, not its stack.
            logger.warn("JdbcTrace.executeAfter error:" + e);
        }
    }

    /**
     * 登记慢日志
     **/
    private static void outputSlowLogger(Connection con, String sql) {

        // Compares this SQL with the last one the thread recorded. The same text on the same
        // connection counts as a repeat and keeps the old record. Otherwise the new SQL and
        // connection replace the record, and preSQL holds the earlier SQL only when the connection
        // was the same.
        boolean same = false;
        String preSQL = null;
        Object[] pres = thPreviousSQL.get();
        if (pres != null && con == pres[1]) {
            preSQL = (String) pres[0];
            if (sql.equals(preSQL)) {
                same = true;
            }
        }
        if (!same) {
            thPreviousSQL.set(new Object[]{sql, con});
        }

        int cost = 0;
        TraceSpan span = TraceSpanImpl.getCurrent();
        if (span != null) {
            cost = span.getCost();
        }

        // cost comes from the current span and is 0 without one. It must be strictly greater than
        // the jdbc threshold from SlowConfig, and the log message labels it in ms.
        boolean force = cost > SlowConfig.getSlowTime("jdbc");
        if (!force) {
            // Without a slow cost, a case-insensitive substring match forces logging. A key of "
            // T_User " becomes "t_user" and matches any SQL that contains it. A blank key is
            // ignored.
            String filterSqlKey = System.getProperty("trace.sql.outstack.key");
            if (filterSqlKey != null) {
                filterSqlKey = filterSqlKey.trim().toLowerCase();
                if (filterSqlKey.length() > 0) {
                    if (sql.toLowerCase().indexOf(filterSqlKey) != -1) {
                        force = true;
                    }
                }
            }
        }
        Tracer.addTag("sql", sql, force);
        outStack(force, sql, preSQL, cost, same);
    }

    /**
     * 登记慢日志
     **/
    private static void outStack(boolean force, String sql, String preSQL, int cost, boolean same) {
        if (!force) {
            return;
        } else {
            StringWriter stack = new StringWriter();
            // The stack is captured here so that it shows the call path that led to this JDBC
            // operation.
            new Exception("Slow SQL trace").printStackTrace(new PrintWriter(stack));
            // Long SQL is cut to max_length-3 characters plus "...", so 5000 characters with the
            // default 4096 become 4093 plus "...". A non-numeric property throws
            // NumberFormatException, which executeAfter catches and logs.
            int sqlMaxLength = Integer.parseInt(System.getProperty("trace.sql.slowlogger.max_length", "4096"));
            if(sql.length() > sqlMaxLength){
                sql = sql.substring(0, sqlMaxLength - 3) + "...";
            }
            StringBuilder builder = new StringBuilder("SlowLogger-JDBC: sql cost ");
            builder.append(cost).append("ms,time is:")
                    .append(dateTimeFormatter.format(LocalDateTime.now()))
                    .append(",\r\nSQL: ").append(sql);
            // The PreviousSQL line is omitted for a repeat on the same connection. NONE means no
            // earlier SQL was recorded for that connection.
            if (!same) {
                builder.append("\r\nPreviousSQL: ")
                        .append(preSQL == null ? "NONE" : preSQL);
            }
            builder.append("\r\n").append(stack);

            // The log call, the total and the counter all use the type "JDBC", so
            // SlowLogger.getTotal("JDBC") reflects these entries.
            SlowLogger.log(builder.toString(), "SlowLogger", cost);
            SlowLogger.increase(1, "JDBC");
            SlowLogger.count("JDBC");
        }
    }

    private static void setComponentTag(Connection con) {
        try {
            // Topology tagging casts con to KDConnection, and any failure is logged with its stack
            // and then ignored.
            if (GovernConfigs.getTopologyEnable()) {
                KDConnection kdConnection = (KDConnection) con;
                String dbType = DbType.getName(kdConnection.getDbType());
                String ipAndPort = JdbcTrace.getIpFromUrl(kdConnection.traceInfo().originalUrl);
                TopologyTagInject.setCompentTag(Tracer.getCurrentSpan().getInnerSpan(), ipAndPort, dbType, "db");
            }
        } catch (Exception e) {
            logger.warn("JdbcTrace.setComponentTag error:" + e, e);
        }
    }

    private static String getIpFromUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        } else {
            String parseUrl = urlMap.get(url);
            if (null != parseUrl) {
                return parseUrl;
            } else {

                Matcher m = PATTERN_DB_URL.matcher(url);
                List<String> ipPorts = new ArrayList<>(3);
                boolean find = false;
                while (m.find()) {
                    find = true;
                    String ipPort = m.group().replace("@", "").replace("/", "");
                    ipPorts.add(ipPort);
                }
                if (find) {
                    parseUrl = String.join(",", ipPorts);
                    urlMap.put(url, parseUrl);
                    return parseUrl;
                } else {
                    urlMap.put(url, url);
                    return url;
                }
            }
        }
    }
}
