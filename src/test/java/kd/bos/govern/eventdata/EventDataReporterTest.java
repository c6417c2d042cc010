/*
 * Checks event reporting: a static block sets the reporter's settings and opens one LogCapture for
 * the whole class, and each test then looks for its report among the captured lines. awaitLine
 * polls, since a report appears some time after the call. The tests cover the fields a report
 * takes from ThreadTruck and OperationContext, error and capacity reports, a burst of reports, the
 * limit counter, and how EventTypeManager and the built-in types collect types and subtypes. The
 * two nested EventType classes are the types loaded through the service registry.
 */
package kd.bos.govern.eventdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.LogCapture;
import kd.bos.context.OperationContext;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.govern.eventdata.types.TerminationEvent;
import kd.bos.metric.MetricSystem;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.NetAddressUtils;

class EventDataReporterTest {

    /**
     * Open from before the first test until after the last; closing restores the streams and
     * echoes what was captured.
     */
    private static final LogCapture log;

    static {
        // Set in the static block, before any test reports; with anonymity on, the report line is
        // expected to show userName=null.
        System.setProperty("log.anonymity.enable", "true");
        // A batch size of 2 means the burst of seven reports does not fill whole batches.
        System.setProperty("gov.report.batch.size", "2");
        System.setProperty("clusterName", "cluster1");
        System.setProperty("appName", "app1");
        System.setProperty("instanceId", "instance1");
        // Capture starts after the settings, so output from every test lands in it.
        log = new LogCapture();
    }

    @AfterAll
    static void closeLog() {
        log.close();
    }

    /**
     * Polls the capture up to 100 times, 100 ms apart (about 10 seconds), for a line containing
     * part, and fails with the whole capture otherwise.
     */
    private static String awaitLine(String part) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // The whole capture is read again each round, so lines of earlier tests are searched
            // too; each test therefore uses its own message text.
            for (String line : log.text().split("\n")) {
                if (line.contains(part)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no line with " + part + " in " + log.text());
    }

    @Test
    void reportCarriesTheEventAndItsContext() throws InterruptedException {
        // rcinfo in ThreadTruck supplies the request fields of the report; OperationContext
        // supplies appId, formId and opKey.
        Map<String, String> rcinfo = new HashMap<>();
        rcinfo.put("traceId", "7f");
        rcinfo.put("tenantId", "tenant1");
        rcinfo.put("accountId", "account1");
        rcinfo.put("userId", "42");
        rcinfo.put("userName", "alice");
        ThreadTruck.put("rcinfo", rcinfo);
        OperationContext.set(new OperationContext("fi", "bill", "save"));

        EventDataReporter.report(MultiTenantResourceEvent.OverBorrowEvent.getInstance(), "quota used up");
        String line = awaitLine("quota used up");
        // Expected at INFO from the EVENT_DATA logger, with the fields in braces.
        assertTrue(line.contains("INFO EVENT_DATA - {"), line);
        // The cluster, app and instance fields come from the static block, ip from this host's
        // address.
        for (String field : Arrays.asList("firstEventType=MultiTenantResourceEvent", "secondEventType=OverBorrowEvent",
                "traceId=7f", "tenantId=tenant1", "accountId=account1", "userId=42", "userName=null", "appId=fi",
                "formId=bill", "opKey=save", "clusterName=cluster1", "appName=app1", "instanceId=instance1",
                "ip=" + NetAddressUtils.getLocalIpAddress())) {
            assertTrue(line.contains(field), field + " in " + line);
        }
        // Anonymity hides the user name everywhere on the line.
        assertFalse(line.contains("alice"), line);
    }

    @Test
    void errorsAndCapacityScenes() throws InterruptedException {
        // The exception goes into message2 as its class name and message.
        EventDataReporter.report(TerminationEvent.getInstance(), "stopped", new IllegalStateException("worker hung"));
        String line = awaitLine("stopped");
        assertTrue(line.contains("message2=") && line.contains("IllegalStateException: worker hung"), line);

        // The scene name is carried as sceneName.
        EventDataReporter.capacityReport(MultiTenantResourceEvent.OverflowEvent.getInstance(), "near capacity", "disk");
        assertTrue(awaitLine("near capacity").contains("sceneName=disk"));
    }

    @Test
    void aBurstOfReportsArrivesWhole() throws InterruptedException {
        // Seven reports against a batch size of 2 leave an odd last one, which must still be
        // written.
        for (int i = 0; i < 7; i++) {
            EventDataReporter.report(TerminationEvent.getInstance(), "burst " + i);
        }
        for (int i = 0; i < 7; i++) {
            awaitLine("message=burst " + i);
        }
    }

    @Test
    void reportsOfLimitSubtypesAreCounted() {
        // An anonymous subtype whose parent name is LimitEvent; it inherits a subtype list that
        // holds only itself.
        EventType mine = new WithSubTypes() {
            @Override
            public String getParentName() {
                return "LimitEvent";
            }
        };
        // Registered with LimitEvent so that reports of it count as limit events.
        LimitEvent.getInstance().addSubTyp(mine);
        long before = MetricSystem.counter("kd.metrics.gov.event.limit.counts").getCount();
        EventDataReporter.report(mine, "limited");
        EventDataReporter.report(LimitEvent.getInstance(), "limit type itself");
        EventDataReporter.report(TerminationEvent.getInstance(), "not a limit");
        // Only the subtype's report counts; LimitEvent itself and TerminationEvent leave the
        // counter as it was.
        assertEquals(before + 1, MetricSystem.counter("kd.metrics.gov.event.limit.counts").getCount());
        // LimitEvent has no other subtypes, so its list holds just the one added.
        assertEquals(Collections.singletonList(mine), LimitEvent.getInstance().getSubTypes());
    }

    @Test
    void registryListsBuiltInsThenLoadedTypesWithSubtypes() {
        // Built-in types come first in a fixed order, then registry types; WithoutSubTypes, whose
        // subtype list is empty, is expected to be left out.
        EventTypeManager.init();
        List<String> names = new ArrayList<>();
        for (EventType type : EventTypeManager.getAllFirstEventType()) {
            names.add(type.getName());
        }
        assertEquals(Arrays.asList("LimitEvent", "TerminationEvent", "CircuitBreakerEvent", "MultiTenantResourceEvent",
                "ResourceUnclosedEvent", "WithSubTypes"), names);
    }

    @Test
    void builtInTypesHoldEverySubtypeWhicheverClassLoadsFirst() throws Exception {
        // Location of the compiled main classes, from which the types are loaded afresh.
        URL classes = EventType.class.getProtectionDomain().getCodeSource().getLocation();
        for (String subtype : Arrays.asList("MultiTenantResourceEvent$OverBorrowEvent",
                "ResourceUnclosedEvent$DataSetUnclosedEvent")) {
            // With a null parent this loader sees only those classes, so each subtype is the first
            // class of its family loaded there, before its parent type.
            try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
                String types = "kd.bos.govern.eventdata.types.";
                Class.forName(types + subtype, true, loader);
                // Reflection is needed because classes from this loader are distinct from the
                // test's own types; the parent's list must hold no null entry.
                Object parent = Class.forName(types + subtype.substring(0, subtype.indexOf('$')), true, loader)
                        .getMethod("getInstance").invoke(null);
                List<?> subTypes = (List<?>) parent.getClass().getMethod("getSubTypes").invoke(parent);
                assertFalse(subTypes.contains(null), subtype + " " + subTypes);
            }
        }
    }

    /**
     * Registered in META-INF/services together with {@link WithoutSubTypes}.
     */
    public static class WithSubTypes implements EventType {
        /**
         * A mutable list that starts with this instance, so the type is its own only subtype.
         */
        private final List<EventType> subTypes = new ArrayList<>(Collections.singletonList(this));

        @Override
        public String getParentName() {
            return "";
        }

        @Override
        public String getName() {
            // For an anonymous subclass such as the one in the limit test, getSimpleName gives an
            // empty name.
            return getClass().getSimpleName();
        }

        @Override
        public String getDesc() {
            return getName();
        }

        @Override
        public List<EventType> getSubTypes() {
            return subTypes;
        }
    }

    /**
     * Answers an empty subtype list in place of its parent's.
     */
    public static class WithoutSubTypes extends WithSubTypes {
        @Override
        public List<EventType> getSubTypes() {
            return Collections.emptyList();
        }
    }
}
