/*
 * Runs TraceFilter inside an embedded Jetty server on a free local port, with an /app context
 * where the filter is enabled and an /off context where it is disabled. Each request passes
 * through a host filter that copies the X-Mservice and X-Status headers into ThreadTruck, then
 * through TraceFilter, and then to a servlet. The servlet records the current span, runs one JDBC
 * memory span and echoes the thread's trace id. The tests read the traceId response header, the
 * recorded span and captured log text to check trace id handling, skipped resources, masked slow
 * logs and microservice spans. Properties set in start last for the whole class, while per-test
 * ones are cleared in finally blocks.
 */
package kd.bos.trace.instrument.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.prometheus.client.CollectorRegistry;
import kd.bos.LogCapture;
import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.core.MemSpan;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationUtil;

class TraceFilterTest {

    /**
     * Set by the servlet on each request to the inner span of the current trace span, or null when
     * there is none; after get returns it holds the span of the request just made.
     */
    private static final AtomicReference<MemSpan> lastSpan = new AtomicReference<>();
    private static Server server;
    private static String base;

    /**
     * The application: answers the thread's trace id, and runs one statement's memory span.
     */
    private static final HttpServlet servlet = new HttpServlet() {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            TraceSpan span = Tracer.getCurrentSpan();
            lastSpan.set(span == null ? null : span.getInnerSpan());
            // This span, opened and closed inside the request, is what the slow log lists under
            // statics as 'jdbc executeQuery Nms select 1'.
            MemSpanTrace statement = MemSpanTrace.create("jdbc", "executeQuery");
            statement.addTag("sql", "select 1");
            statement.close();
            // The short sleep gives the request a nonzero duration against the slow-log threshold.
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            resp.getWriter().print(TraceIdUtil.getCurrentTraceId());
        }
    };

    /**
     * The host in front of the trace filter: fills ThreadTruck from the request's headers.
     */
    private static final Filter host = new Filter() {
        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            // String.valueOf turns a missing header into the text "null", so the key is put on
            // every request.
            ThreadTruck.put("isMserviceRequset", String.valueOf(req.getHeader("X-Mservice")));
            // Only set when the header is sent; the trace filter is then expected to report this
            // value as APICall.status instead of the servlet's 200.
            if (req.getHeader("X-Status") != null) {
                ThreadTruck.put("Cosmic-Status", req.getHeader("X-Status"));
            }
            chain.doFilter(request, response);
        }

        @Override
        public void destroy() {
        }
    };

    /**
     * The host filter is added before the trace filter, so ThreadTruck is filled before tracing
     * starts; 'enable' switches the trace filter on or off for the whole context.
     */
    private static ServletContextHandler context(String path, String enable) {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(path);
        context.addFilter(new FilterHolder(host), "/*", EnumSet.of(DispatcherType.REQUEST));
        FilterHolder trace = new FilterHolder(TraceFilter.class);
        trace.setInitParameter("enable", enable);
        trace.setInitParameter("KERPSESSIONID_KEY", "SID");
        context.addFilter(trace, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(servlet), "/");
        return context;
    }

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("gov.trace.enable", "true");
        // appName feeds the client tag 'virtual-mservice@app1' checked in the microservice test.
        System.setProperty("appName", "app1");
        // Port 0 binds a free port; the real port is read back from the first connector once the
        // server has started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(context("/app", "true"));
        contexts.addHandler(context("/off", "false"));
        server.setHandler(contexts);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Headers are passed as name, value pairs at even and odd positions; every request must answer
     * 200 or the calling test fails here.
     */
    private static HttpURLConnection get(String path, String... headers) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        for (int i = 0; i < headers.length; i += 2) {
            con.setRequestProperty(headers[i], headers[i + 1]);
        }
        assertEquals(200, con.getResponseCode());
        return con;
    }

    /**
     * Reads at most 256 bytes in a single read, enough for a trace id; an empty stream gives an
     * empty string.
     */
    private static String body(HttpURLConnection con) throws IOException {
        try (InputStream in = con.getInputStream()) {
            byte[] buf = new byte[256];
            int n = in.read(buf);
            return n < 0 ? "" : new String(buf, 0, n, StandardCharsets.UTF_8);
        }
    }

    @Test
    void everyRequestCarriesATraceId() throws IOException {
        HttpURLConnection con = get("/app/page");
        String traceId = con.getHeaderField("traceId");
        // A request without a traceId header gets a fresh lowercase hex id, which is also the id
        // seen by the servlet thread.
        assertTrue(traceId.matches("[0-9a-f]+"), traceId);
        assertEquals(traceId, body(con));
        assertEquals("WebRequest", lastSpan.get().getType());
        assertEquals("200", lastSpan.get().getTags().get("APICall.status"));

        // A valid hex id sent by the client is adopted as is.
        con = get("/app/page", "traceId", "1a2b");
        assertEquals("1a2b", con.getHeaderField("traceId"));
        assertEquals("1a2b", body(con));

        // A non-hex id is replaced with a new one, and the X-Status value set by the host filter
        // overrides the status tag.
        con = get("/app/page", "traceId", "not-hex", "X-Status", "503");
        assertNotEquals("not-hex", con.getHeaderField("traceId"));
        assertEquals(con.getHeaderField("traceId"), body(con));
        assertEquals("503", lastSpan.get().getTags().get("APICall.status"));
    }

    @Test
    void staticResourcesAndADisabledFilterPassThrough() throws IOException {
        // Paths ending in .js or .png get no trace header unless they are under kdctlres, and the
        // disabled /off context adds none.
        assertNull(get("/app/main.js").getHeaderField("traceId"));
        assertNull(get("/app/logo.png").getHeaderField("traceId"));
        assertNull(get("/off/page").getHeaderField("traceId"));
        assertTrue(get("/app/kdctlres/plugin.js").getHeaderField("traceId") != null);
    }

    @Test
    void slowRequestsAreLoggedMasked() throws IOException {
        // A 0 ms threshold logs every request; masking keeps 2 leading characters of each key and
        // value not on the whitelist, so password (8 chars) becomes pa plus 6 stars and secret123
        // (9 chars) becomes se plus 7 stars.
        System.setProperty("trace.slowtime.WebRequest", "0");
        System.setProperty("mask.enable", "true");
        System.setProperty("mask.reserve.length", "2");
        System.setProperty("mask.whitelist.keys", "page,data");
        long total = SlowLogger.getTotal("WEB");
        double counted = CollectorRegistry.defaultRegistry.getSampleValue("slow_logger_web_total");
        String log;
        try (LogCapture capture = new LogCapture()) {
            // The whitelisted key data is still searched inside its value, so hunter2 inside
            // pwd=hunter2 is expected as hu*****.
            HttpURLConnection con = get("/app/list?page=3&password=secret123&data=pwd=hunter2");
            String traceId = con.getHeaderField("traceId");
            // With norecurse set, the value of a whitelisted key is left whole, so the second
            // request logs data=pwd=hunter2 unmasked.
            System.setProperty("mask.whitelist.norecurse", "true");
            get("/app/list?data=pwd=hunter2");
            log = capture.text();
            assertTrue(log.contains("SlowLogger-WEB: web request cost "), log);
            assertTrue(log.contains(",traceId is:" + traceId), log);
        } finally {
            System.clearProperty("trace.slowtime.WebRequest");
            System.clearProperty("mask.enable");
            System.clearProperty("mask.whitelist.norecurse");
        }
        assertTrue(log.contains("the queryString is:\r\n    page=3&pa******=se*******&data=pwd=hu*****\r\n"), log);
        // The parameter map line must show the same masked pair as the query string.
        assertTrue(log.matches("(?s).*the params is:\r\n    \\{[^\n]*pa\\*{6}=se\\*{7}[^\n]*}\r\n.*"), log);
        assertFalse(log.contains("secret123"), log);
        assertTrue(log.contains("the queryString is:\r\n    data=pwd=hunter2\r\n"), log);
        assertTrue(log.matches("(?s).*the statics is:\r\njdbc executeQuery \\d+ms select 1\n.*"), log);
        // Two slow requests raise both the SlowLogger total and the Prometheus counter by two.
        assertEquals(total + 2, SlowLogger.getTotal("WEB"));
        assertEquals(counted + 2, CollectorRegistry.defaultRegistry.getSampleValue("slow_logger_web_total"));
    }

    @Test
    void microServiceRequestsGetAVirtualSpanWithWebTopology() throws IOException {
        // Only the virtual microservice type is reported; X-Mservice true makes the host filter
        // mark the request, so the recorded span gets that type and its client tag is built from
        // appName.
        ConfigurationUtil.setProperty("gov.trace.reporter.types", "VirtualMserviceRequst");
        get("/app/page", "X-Mservice", "true");
        MemSpan span = lastSpan.get();
        assertEquals("VirtualMserviceRequst", span.getType());
        Map<String, String> tags = span.getTags();
        assertEquals("virtual-mservice@app1", tags.get("client"));
        assertEquals("userClientAppId", tags.get("destAppId"));
    }
}
