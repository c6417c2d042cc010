/*
 * Checks tracing: spans from TracerImpl or Tracer nest on the current thread, keep tags and events
 * only where TraceConfig allows, and are timed even with tracing off. Switches are system
 * properties, some set through ConfigurationUtil so that listeners hear of the change, and
 * gov.trace.enable is cleared after each test. The last test follows MemSpanTrace spans into the
 * per-thread statistics and checks that they are dropped once the thread has ended.
 */
package kd.bos.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.ConfigurationUtil;

class TracerTest {

    static {
        // Short clean-up interval for ended threads, set before any test, so that the last test's
        // polling of up to 100 × 20 ms sees the entry dropped.
        System.setProperty("thread.end.clear.interval", "50");
    }

    @AfterEach
    void traceOff() {
        System.clearProperty("gov.trace.enable");
    }

    @Test
    void tracedSpansNestAndKeepTheirTags() throws InterruptedException {
        System.setProperty("gov.trace.enable", "true");
        // With tracing on, a WebRequest span gets an inner span and starts a trace.
        TraceSpan web = TracerImpl.create("WebRequest", "u", false);
        assertNotNull(web.getInnerSpan());
        assertTrue(TracerImpl.isTracing());

        TraceSpan jdbc = TracerImpl.create("jdbc", "q", true);
        assertSame(jdbc, TracerImpl.getCurrent());
        TracerImpl.addTag("sql", "select 1");
        // Closing a span makes its parent current again.
        jdbc.close();
        assertSame(web, TracerImpl.getCurrent());

        // a type with no switch: traced inside a trace, but only forced tags are kept
        TraceSpan other = Tracer.create("other", "x", true);
        other.addTag("dropped", "1");
        other.addTag("forced", "1", true);
        // Events are dropped until gov.trace.events.enable is on, so only "kept" is recorded.
        TracerImpl.logEvent("dropped");
        ConfigurationUtil.setProperty("gov.trace.events.enable", "true");
        TracerImpl.logEvent("kept");
        ConfigurationUtil.setProperty("gov.trace.events.enable", null);
        other.close();

        Thread.sleep(5);
        // The web span's cost covers the sleep, so it is at least 5.
        assertTrue(web.getCost() >= 5);
        // Closing the outermost span ends the trace and leaves no current span; the closed spans
        // keep their tags and events.
        web.close();
        assertFalse(TracerImpl.isTracing());
        assertNull(TracerImpl.getCurrent());
        assertEquals(Collections.singletonMap("sql", "select 1"), jdbc.getInnerSpan().getTags());
        assertEquals(Collections.singletonMap("forced", "1"), other.getInnerSpan().getTags());
        assertEquals(Collections.singletonList("kept"), other.getInnerSpan().getEvents());
    }

    @Test
    void withTracingOffSpansAreEmptyButTimed() throws InterruptedException {
        // Without gov.trace.enable there is no inner span, yet the span still becomes current and
        // is timed, and closing it clears the current span.
        TraceSpan span = TracerImpl.create("WebRequest", "u", true);
        assertNull(span.getInnerSpan());
        assertSame(span, TracerImpl.getCurrent());
        assertFalse(TracerImpl.isTracing());
        // Adding a forced tag to a span with no inner span is expected not to throw.
        span.addTag("k", "v", true);
        Thread.sleep(5);
        assertTrue(span.getCost() >= 5);
        span.close();
        assertNull(TracerImpl.getCurrent());
    }

    @Test
    void aReportedTypeStartsATrace() {
        System.setProperty("gov.trace.enable", "true");
        // Tracing is on and Custom spans are enabled, yet a Custom span does not start a trace by
        // itself.
        System.setProperty("gov.trace.sword.Custom.*.enable", "true");
        try (TraceSpan span = TracerImpl.create("Custom", "x", false)) {
            assertNull(span.getInnerSpan());
        }
        // Listing Custom in gov.trace.reporter.types, a comma list that allows spaces, makes its
        // span start a trace.
        ConfigurationUtil.setProperty("gov.trace.reporter.types", "Other, Custom");
        try (TraceSpan span = TracerImpl.create("Custom", "x", false)) {
            assertNotNull(span.getInnerSpan());
            assertTrue(TracerImpl.isTracing());
        }
    }

    @Test
    void switchesComeFromSystemPropertiesThenTheShippedFile() {
        // jdbc and WebRequest answer true with no property set, so from the shipped file; nosuch
        // is in neither.
        assertTrue(TraceConfig.isTypeEnable("jdbc"));
        assertTrue(TraceConfig.isTypeEnable("WebRequest"));
        assertFalse(TraceConfig.isTypeEnable("nosuch"));
        // A system property takes precedence over the shipped file.
        System.setProperty("gov.trace.sword.audit.enable", "false");
        assertFalse(TraceConfig.isTypeEnable("audit"));
        // gov.trace.enable was cleared after the previous test, so tracing is off.
        assertFalse(TraceConfig.isTraceEnable());

        // a type's answer does not stand for its spans and tags
        System.setProperty("gov.trace.sword.rpc.enable", "true");
        System.setProperty("gov.trace.sword.rpc.hidden.enable", "false");
        assertTrue(TraceConfig.isTypeEnable("rpc"));
        // Switching off rpc.hidden hides that span, and rpc tags stay off with no tag switch set.
        assertFalse(TraceConfig.isSpanEnable("rpc", "hidden"));
        assertFalse(TraceConfig.isTagEnable("rpc", "t"));
    }

    @Test
    void otherReporterTypesReadPerTypeSwitchesWithDefaults() {
        // Under the zipkin reporter type, the switches are read without the sword part: spans
        // default to on, tags and events to off unless switched on.
        ConfigurationUtil.setProperty("gov.trace.reporter.type", "zipkin");
        try {
            System.setProperty("gov.trace.rpc.tags.shown.enable", "true");
            System.setProperty("gov.trace.rpc.hidden.enable", "false");
            assertTrue(TraceConfig.isTypeEnable("rpc"));
            assertTrue(TraceConfig.isSpanEnable("rpc", "call"));
            assertFalse(TraceConfig.isSpanEnable("rpc", "hidden"));
            assertTrue(TraceConfig.isTagEnable("rpc", "shown"));
            assertFalse(TraceConfig.isTagEnable("rpc", "other"));
            assertFalse(TraceConfig.isEventEnable("rpc", "e"));
        } finally {
            // Restored to sword in finally so that the other tests read the sword keys.
            ConfigurationUtil.setProperty("gov.trace.reporter.type", "sword");
        }
    }

    @Test
    void debugTurnsEverythingOn() {
        // Debug turns on tracing, events, tags and spans even for an unknown type; it is cleared
        // in finally.
        ConfigurationUtil.setProperty("gov.trace.debug", "true");
        try {
            assertTrue(TraceConfig.isTraceEnable());
            assertTrue(TraceConfig.isEventEnable("none", "e"));
            assertTrue(TraceConfig.isTagEnable("none", "t"));
            assertTrue(TraceConfig.isSpanEnable("none", "s"));
        } finally {
            ConfigurationUtil.setProperty("gov.trace.debug", null);
        }
    }

    @Test
    void memSpansShowInTheThreadStatisticsUntilTheThreadEnds() throws InterruptedException {
        AtomicReference<String> statistics = new AtomicReference<>();
        // The span is made on a thread of its own so that the end of that thread can be observed.
        Thread worker = new Thread(() -> {
            MemSpanTrace span = MemSpanTrace.create("jdbc", "executeQuery");
            span.addTag("sql", "select 1");
            assertSame(span, MemSpanTrace.getCurrent());
            span.close();
            assertNull(MemSpanTrace.getCurrent());
            statistics.set(TraceStatistics.getThreadTraceStatistic(Thread.currentThread()));
        });
        worker.start();
        worker.join();
        // The statistic is type, method, cost in ms and the sql tag, joined by &nbsp; and closed
        // by <br>.
        assertTrue(statistics.get().matches("jdbc&nbsp;executeQuery&nbsp;\\d+ms&nbsp;select 1<br>"), statistics.get());

        // Polls up to 100 times, 20 ms apart, until the ended worker's map is dropped; after that
        // its statistic is empty.
        for (int i = 0; i < 100 && TracerImpl.getInstrumentMap(worker) != null; i++) {
            Thread.sleep(20);
        }
        assertNull(TracerImpl.getInstrumentMap(worker));
        assertEquals("", TraceStatistics.getThreadTraceStatistic(worker));
    }
}
