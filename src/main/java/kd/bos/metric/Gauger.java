package kd.bos.metric;

import java.util.function.Supplier;

import com.codahale.metrics.Gauge;

/**
 * A gauge whose value comes from a supplier; null until one is set.
 */
public class Gauger<T> implements Gauge<T> {

    private volatile Supplier<T> valueSupplier;

    public void setValueSupplier(Supplier<T> valueSupplier) {
        this.valueSupplier = valueSupplier;
    }

    @Override
    public T getValue() {
        Supplier<T> supplier = valueSupplier;
        return supplier == null ? null : supplier.get();
    }
}
