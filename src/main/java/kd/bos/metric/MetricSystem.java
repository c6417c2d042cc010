package kd.bos.metric;

import java.util.function.Supplier;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;

/**
 * One registry of metrics, published through JMX in the domain kd.metrics: a metric named n of
 * type t is the MBean kd.metrics:name=n,type=t (t being counters, meters, timers or gauges).
 */
public class MetricSystem {

    private static final MetricRegistry registry = new MetricRegistry();

    static {
        JmxReporter.forRegistry(registry).inDomain("kd.metrics").build().start();
    }

    public static Counter counter(String name) {
        return (Counter) registry.counter(name, Counter::new);
    }

    public static Meter meter(String name) {
        return (Meter) registry.meter(name, Meter::new);
    }

    public static Timer timer(String name) {
        return (Timer) registry.timer(name, Timer::new);
    }

    public static <T extends Gauge<?>> T gauge(String name, Supplier<T> supplier) {
        return registry.gauge(name, supplier::get);
    }
}
