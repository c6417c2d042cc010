/*
 * Wraps a Prometheus counter that is registered when it is built.
 */
package kd.bos.monitor.sdk;

import io.prometheus.client.Counter;

/**
 * A counter registered in the default Prometheus registry.
 */
public class KDCounter {

    private final Counter counter;

    private KDCounter(Counter counter) {
        this.counter = counter;
    }

    /**
     * Registering the same name twice in the default registry makes the Prometheus client throw.
     */
    public static KDCounter build(String name, String help) {
        return new KDCounter(Counter.build(name, help).register());
    }

    public void inc() {
        counter.inc();
    }
}
