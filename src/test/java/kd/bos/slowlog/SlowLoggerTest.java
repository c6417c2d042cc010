/*
 * Checks SlowLogger's counters and its swappable writer: counts of a type are read from the
 * Prometheus default registry, totals from getTotal. Each check compares readings before and after
 * the call, since the registry and totals are shared.
 */
package kd.bos.slowlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import io.prometheus.client.CollectorRegistry;

class SlowLoggerTest {

    private static double webCount() {
        return CollectorRegistry.defaultRegistry.getSampleValue("slow_logger_web_total");
    }

    @Test
    void countsAndTotalsPerType() {
        long rpc = SlowLogger.getTotal("RPC");
        double web = webCount();
        SlowLogger.count("WEB");
        assertEquals(web + 1, webCount());
        // With the monitor switch off, count leaves the counter as it was; the switch is cleared
        // right away.
        System.setProperty("SlowLogger.monitor.enable", "false");
        SlowLogger.count("WEB");
        System.clearProperty("SlowLogger.monitor.enable");
        assertEquals(web + 1, webCount());

        SlowLogger.increase(2, "RPC");
        // An unknown type adds nothing, and its total stays 0.
        SlowLogger.increase(5, "NOSUCH");
        assertEquals(rpc + 2, SlowLogger.getTotal("RPC"));
        assertEquals(0, SlowLogger.getTotal("NOSUCH"));
    }

    @Test
    void messagesReachTheWriterHandedIn() {
        List<String> written = new ArrayList<>();
        // Logged before setInstance, so it does not reach the list handed in.
        SlowLogger.log("before");
        SlowLogger.setInstance(new SlowLogger() {
            @Override
            protected void log0(String message) {
                written.add(message);
            }
        });
        SlowLogger.log("after");
        assertEquals(Collections.singletonList("after"), written);
    }
}
