/*
 * A codahale counter subtype that MetricSystem.counter creates and casts to.
 */
package kd.bos.metric;

public class Counter extends com.codahale.metrics.Counter {
}
