package kd.bos;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Collects what is written to the standard error (where the slf4j log goes in tests) and to the
 * standard output (the audit log) while it is open.
 */
public class LogCapture implements AutoCloseable {

    private final PrintStream err = System.err;
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public LogCapture() {
        PrintStream both = new PrintStream(bytes, true);
        System.setErr(both);
        System.setOut(both);
    }

    public String text() {
        return bytes.toString();
    }

    @Override
    public void close() {
        System.setErr(err);
        System.setOut(out);
        err.print(text());
    }
}
