/*
 * Exercises JdbcTrace against an H2 database served over TCP on a free local port, with one table
 * created once for all tests. Each test brackets statements with executeBefore and then
 * executeAfter, the order the instrumentation expects. The tests then check what the pair leaves
 * behind: span tags, the restored parent span, the SQL execute timer and its JMX gauges, slow-log
 * output and request timeouts. Tracing is switched on before each test, and the other system
 * properties a test sets are cleared in finally blocks so later tests see the defaults.
 */
package kd.bos.trace.instrument.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.Constants;
import kd.bos.LogCapture;
import kd.bos.ksql.DbType;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.metric.MetricSystem;
import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.ShardingStats;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.hint.SQLHintUtils;

class JdbcTraceTest {

    private static Server server;
    private static String url;
    /**
     * One connection shared by every test; the KDConnection wrappers built in the tests all sit on
     * it, and it is closed only in stopDatabase.
     */
    private static Connection raw;

    @BeforeAll
    static void startDatabase() throws Exception {
        int port;
        // Port 0 lets the system choose a free port; the socket is closed at once so the H2 server
        // can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With -ifNotExists a remote client may create the database on first connect, and every
        // connection to mem:jdbctrace then sees the same in-memory table.
        server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
        url = "jdbc:h2:tcp://127.0.0.1:" + port + "/mem:jdbctrace";
        raw = DriverManager.getConnection(url);
        try (Statement st = raw.createStatement()) {
            st.execute("create table item(id int primary key, name varchar(20))");
            st.execute("insert into item values (1, 'one'), (2, 'two')");
        }
    }

    @AfterAll
    static void stopDatabase() throws SQLException {
        raw.close();
        server.stop();
    }

    @BeforeEach
    void traceOn() {
        System.setProperty("gov.trace.enable", "true");
    }

    /**
     * Follows the instrumentation contract: executeAfter runs in finally with the caught
     * SQLException or null, so the span opened by executeBefore is closed on both paths; returns
     * the first column of the first row.
     */
    private static String query(Connection con, String sql) throws SQLException {
        JdbcTrace.executeBefore(sql, "executeQuery");
        SQLException error = null;
        try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getString(1);
        } catch (SQLException e) {
            error = e;
            throw e;
        } finally {
            JdbcTrace.executeAfter(sql, error, con);
        }
    }

    @Test
    void statementIsTracedTimedAndClosed() throws Exception {
        KDConnection con = new KDConnection(raw, DbType.H2, url);
        String sql = "select name from item where id = 1";
        long count = MetricSystem.timer("kd.metrics.sql.execute").getCount();
        // Hints and sharding stats are thread-bound inputs read by executeBefore: the sql tag is
        // the hint prefixed to the statement, while originalSQL and shardingCount come from
        // ShardingStats; both are reset in finally so they cannot reach later tests on this
        // thread.
        SQLHintUtils.setSQLHints("/*+ hint */");
        ShardingStats.set(new ShardingStats("select name from item", 2));
        try (TraceSpan web = Tracer.create("WebRequest", "u", true)) {
            JdbcTrace.executeBefore(sql, "executeQuery");
            TraceSpan jdbc = Tracer.getCurrentSpan();
            Map<String, String> tags = jdbc.getInnerSpan().getTags();
            assertEquals("/*+ hint */" + sql, tags.get("sql"));
            assertEquals("select name from item", tags.get("originalSQL"));
            assertEquals("2", tags.get("shardingCount"));
            try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals("one", rs.getString(1));
            }
            // executeAfter must make the web request span current again and leave no memory span
            // on the thread.
            JdbcTrace.executeAfter(sql, null, con);
            assertSame(web, Tracer.getCurrentSpan());
            assertNull(MemSpanTrace.getCurrent());
        } finally {
            SQLHintUtils.setSQLHints(null);
            ShardingStats.set(null);
        }
        // One executeBefore/executeAfter pair adds exactly one sample to the execute timer.
        assertEquals(count + 1, MetricSystem.timer("kd.metrics.sql.execute").getCount());

        // The timer is exported over JMX along with separate mean and max gauges, which must
        // report the same values as the timer's Mean and Max; a positive max shows the duration
        // was recorded.
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        ObjectName timer = new ObjectName("kd.metrics:name=kd.metrics.sql.execute,type=timers");
        Object mean = mbeans.getAttribute(new ObjectName("kd.metrics:name=kd.metrics.sql.execute.mean,type=gauges"), "Value");
        Object max = mbeans.getAttribute(new ObjectName("kd.metrics:name=kd.metrics.sql.execute.max,type=gauges"), "Value");
        assertEquals(mbeans.getAttribute(timer, "Mean"), mean);
        assertEquals(mbeans.getAttribute(timer, "Max"), max);
        assertTrue(((Number) max).doubleValue() > 0);
    }

    @Test
    void slowStatementsAreLoggedWithThePreviousSql() throws SQLException {
        KDConnection con = new KDConnection(raw, DbType.H2, url);
        long total = SlowLogger.getTotal("JDBC");
        String log;
        try (LogCapture capture = new LogCapture()) {
            // With this key set, both count(*) queries are expected in the log even though no slow
            // threshold is set, along with a 'Slow SQL trace' stack; select 1 is not logged.
            System.setProperty("trace.sql.outstack.key", " FROM ITEM ");
            query(con, "select count(*) from item");
            query(con, "select count(*) from item");
            query(con, "select 1");
            System.clearProperty("trace.sql.outstack.key");
            // A threshold of -1 makes every statement slow, so select 2 is logged with select 1,
            // the statement run before it, as PreviousSQL.
            System.setProperty("trace.slowtime.jdbc", "-1");
            query(con, "select 2");
            log = capture.text();
        } finally {
            System.clearProperty("trace.slowtime.jdbc");
        }
        // Three logs in all: two from the key and one from the threshold, but only two carry
        // PreviousSQL: the first count(*) with NONE, and select 2.
        assertEquals(3, log.split("SlowLogger-JDBC: sql cost ", -1).length - 1, log);
        assertEquals(2, log.split("PreviousSQL: ", -1).length - 1, log);
        assertTrue(log.contains("SQL: select count(*) from item\r\nPreviousSQL: NONE\r\n"), log);
        assertTrue(log.contains("SQL: select 2\r\nPreviousSQL: select 1\r\n"), log);
        assertTrue(log.contains("Slow SQL trace"), log);
        assertEquals(total + 3, SlowLogger.getTotal("JDBC"));
    }

    @Test
    void topologyTagsOfAWrappedConnectionAndTheError() throws SQLException {
        System.setProperty("gov.topology.enable", "true");
        try (TraceSpan web = Tracer.create("WebRequest", "u", true)) {
            // The expected tags below show the database address being read from the KDConnection
            // behind the DBCP wrapper.
            Connection wrapped = new DelegatingConnection<>(new KDConnection(raw, DbType.H2, url));
            JdbcTrace.executeBefore("select x", "executeQuery");
            // The map is taken while the JDBC span is current, because executeAfter switches back
            // to the web span; it is checked after executeAfter has filled it.
            Map<String, String> tags = Tracer.getCurrentSpan().getInnerSpan().getTags();
            JdbcTrace.executeAfter("select x", new SQLException("no column x"), wrapped);
            assertEquals(url.substring("jdbc:h2:tcp://".length(), url.indexOf("/mem:")), tags.get("ipAndPort"));
            assertEquals("H2", tags.get("dbType"));
            assertEquals("db", tags.get("component"));
            assertEquals("no column x", tags.get("exception"));
            assertSame(web, Tracer.getCurrentSpan());

            JdbcTrace.executeBefore("select 1", "executeQuery");
            tags = Tracer.getCurrentSpan().getInnerSpan().getTags();
            JdbcTrace.executeAfter("select 1", null, new KDConnection(raw, DbType.H2, "jdbc:h2:mem:local"));
            // A URL with no host and port is kept whole as ipAndPort.
            assertEquals("jdbc:h2:mem:local", tags.get("ipAndPort"));
        } finally {
            System.clearProperty("gov.topology.enable");
        }
    }

    @Test
    void timeoutStopsStatementsOfALateRequest() throws Exception {
        KDConnection con = new KDConnection(raw, DbType.H2, url);
        try (TraceSpan web = Tracer.create("WebRequest", "u", true)) {
            // The request span is now at least 5 ms old, past the 1 ms timeout set next;
            // statements still run until the enable flag is set, after which executeBefore throws,
            // and a 60 s timeout lets them run again.
            Thread.sleep(5);
            System.setProperty("web.request.timeout", "1");
            assertEquals("1", query(con, "select 1"));
            System.setProperty(Constants.WEB_REQUEST_TIMEOUT_ENABLE, "true");
            assertThrows(RuntimeException.class, () -> JdbcTrace.executeBefore("select 1", "executeQuery"));
            System.setProperty("web.request.timeout", "60000");
            assertEquals("1", query(con, "select 1"));
        } finally {
            System.clearProperty(Constants.WEB_REQUEST_TIMEOUT_ENABLE);
            System.clearProperty("web.request.timeout");
        }
    }
}
