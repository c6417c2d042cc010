/*
 * Checks the per-request cost audit: each test sets the audit switches through ConfigurationUtil,
 * starts a fresh request, records "sql" calls, then checks what finallyAudit, getShowMessage or
 * isEnable answer. As these tests use it, an audit.items entry "sql=2,-1,-1,false,true" holds a
 * call-count limit, a total-cost limit and a largest-cost limit (-1 leaves one unchecked), then an
 * immediate-warning flag and a throw flag. Settings go through setProperty so that any listener
 * observing these keys is told of each change.
 */
package kd.bos.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.LogCapture;
import kd.bos.context.RequestContext;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationUtil;

class AuditTest {

    /**
     * Hex trace id made for the current request; overrun messages are expected to start with it.
     */
    private String traceId;

    @BeforeEach
    void newRequest() {
        // Audit on with details, no shown message, and only the items of audit.items, without the
        // built-in ones.
        ConfigurationUtil.setProperty("audit.enable", "true");
        ConfigurationUtil.setProperty("audit.detail", "true");
        ConfigurationUtil.setProperty("audit.showmessage.enable", "false");
        ConfigurationUtil.setProperty("audit.use_inner_config", "false");
        // At most 2 sql calls, no cost limits, no immediate warning, and an exception at the end
        // of the request.
        ConfigurationUtil.setProperty("audit.items", "sql=2,-1,-1,false,true");
        startRequest();
    }

    /**
     * Tests call this again after changing audit.items, so that the new entry is used before
     * anything is recorded.
     */
    private void startRequest() {
        traceId = TraceIdUtil.idToHex(TraceIdUtil.createTraceId());
        RequestContext.set(new RequestContext());
        Audit.reset();
    }

    /**
     * Each call is closed at once, so only the number of calls matters here.
     */
    private static void auditSql(int times) {
        for (int i = 0; i < times; i++) {
            Audit.audit("sql", "select 1").close();
        }
    }

    @Test
    void overrunThrowsAtTheEndOfTheRequest() {
        // Three calls pass the limit of 2, so the end-of-request check reports 3>2 under [sql].
        auditSql(3);
        OverCostException e = assertThrows(OverCostException.class, Audit::finallyAudit);
        assertTrue(e.getMessage().startsWith("[traceId=" + traceId + "]"), e.getMessage());
        assertTrue(e.getMessage().contains("[sql]"), e.getMessage());
        assertTrue(e.getMessage().contains("3>2"), e.getMessage());

        // the thread's Audit is gone: the next request counts from nothing
        startRequest();
        auditSql(1);
        Audit.finallyAudit();
    }

    @Test
    void withinThresholdsNothingIsThrown() {
        // Two calls equal the limit of 2, which is not an overrun.
        auditSql(2);
        Audit.finallyAudit();
    }

    @Test
    void immediateWarningThrowsAtTheCostThatPassesTheThreshold() {
        // With the immediate flag set, the third call throws by itself, before finallyAudit runs.
        ConfigurationUtil.setProperty("audit.items", "sql=2,-1,-1,true,true");
        startRequest();
        auditSql(2);
        OverCostException e = assertThrows(OverCostException.class, () -> auditSql(1));
        assertTrue(e.getMessage().startsWith("[traceId=" + traceId + "]") && e.getMessage().contains("3>2"));
    }

    @Test
    void immediateWarningWithoutThrowIsReportedOnceAndNotAgainAtTheEnd() {
        // The warning is not thrown, so it is expected in the log exactly once, and finallyAudit
        // must not report the fourth call as 4>2.
        ConfigurationUtil.setProperty("audit.items", "sql=2,-1,-1,true,false");
        startRequest();
        try (LogCapture log = new LogCapture()) {
            auditSql(4);
            Audit.finallyAudit();
            // split with limit -1 keeps the trailing empty part, so the part count minus one is
            // the number of "3>2" occurrences.
            assertEquals(1, log.text().split("3>2", -1).length - 1, log.text());
            assertFalse(log.text().contains("4>2"), log.text());
        }
    }

    @Test
    void auditDirectRecordsMeasuredCosts() {
        assertTrue(Audit.isEnable("sql"));
        // A comma list answers true when any listed item is enabled.
        assertTrue(Audit.isEnable("nosuch, sql"));
        assertFalse(Audit.isEnable("nosuch"));
        // An unknown item records nothing and returns false.
        assertFalse(Audit.auditDirect("nosuch", 5, 100, 50));
        // Five calls, total 100, largest 50; only the count limit applies, so 5>2 is reported.
        assertTrue(Audit.auditDirect("sql", 5, 100, 50));
        OverCostException e = assertThrows(OverCostException.class, Audit::finallyAudit);
        assertTrue(e.getMessage().contains("[sql]") && e.getMessage().contains("5>2"), e.getMessage());
    }

    @Test
    void costAndMaxCostThresholds() {
        // Count unchecked, total limit 100, largest-cost limit 40: costs of 120 and 50 pass both
        // limits, and both appear.
        ConfigurationUtil.setProperty("audit.items", "sql=-1,100,40,false,true");
        startRequest();
        Audit.auditDirect("sql", 3, 120, 50);
        OverCostException e = assertThrows(OverCostException.class, Audit::finallyAudit);
        assertTrue(e.getMessage().contains("120>100") && e.getMessage().contains("50>40"), e.getMessage());
    }

    @Test
    void showMessageOnlyOnceTheRequestRanPastItsThreshold() throws InterruptedException {
        ConfigurationUtil.setProperty("audit.showmessage.enable", "true");
        // A large threshold keeps the message back while the request is young.
        ConfigurationUtil.setProperty("audit.showmessage.cost.threshold", "60000");
        auditSql(3);
        assertNull(Audit.getShowMessage());

        // With threshold 0 and a short sleep, the request has run past it, so the message now
        // carries the sql overrun.
        ConfigurationUtil.setProperty("audit.showmessage.cost.threshold", "0");
        Thread.sleep(5);
        String message = Audit.getShowMessage();
        assertNotNull(message);
        assertTrue(message.contains("[sql]") && message.contains("3>2"), message);
        Audit.finallyAudit();
    }

    @Test
    void innerItemsAndMalformedLines() {
        // The malformed first entry does not stop the sql entry after ';' from being read; with
        // the inner config off, built-in items such as db_cost stay disabled.
        ConfigurationUtil.setProperty("audit.items", "bad line;sql=1,-1,-1,false,true");
        startRequest();
        assertTrue(Audit.isEnable("sql"));
        assertFalse(Audit.isEnable("db_cost"));

        // Turning the inner config on adds built-in items such as db_cost and sql_pk_range_filter.
        ConfigurationUtil.setProperty("audit.use_inner_config", "true");
        startRequest();
        assertTrue(Audit.isEnable("db_cost"));
        assertTrue(Audit.isEnable("sql_pk_range_filter"));
    }

    @Test
    void reportGoesThroughTheSlf4jLogWhenAsked() {
        // The report is expected through the slf4j logger LogbackAuditLogger, whose output goes to
        // the captured standard error.
        ConfigurationUtil.setProperty("audit.log.enable", "true");
        try (LogCapture log = new LogCapture()) {
            auditSql(3);
            assertThrows(OverCostException.class, Audit::finallyAudit);
            assertTrue(log.text().contains("kd.bos.audit.LogbackAuditLogger - Audit_0"), log.text());
        } finally {
            // Cleared in finally so that the other tests report as before.
            ConfigurationUtil.setProperty("audit.log.enable", null);
        }
    }

    @Test
    void settingsChangedAtRunTime() {
        assertTrue(Audit.isEnable());
        // Switching audit off at run time disables it as a whole and for the sql item, without
        // starting a new request.
        ConfigurationUtil.setProperty("audit.enable", "false");
        assertFalse(Audit.isEnable());
        assertFalse(Audit.isEnable("sql"));
    }
}
