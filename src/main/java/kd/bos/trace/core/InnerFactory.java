/*
 * Shares one InnerTracer, created at class load, among all callers.
 */
package kd.bos.trace.core;

public class InnerFactory {

    private static final InnerTracer tracer = new InnerTracer();

    public static InnerTracer getTracer() {
        return tracer;
    }
}
