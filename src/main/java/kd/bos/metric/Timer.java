/*
 * A codahale timer subtype that MetricSystem.timer creates and casts to.
 */
package kd.bos.metric;

public class Timer extends com.codahale.metrics.Timer {
}
