/*
 * Runnable demo: main fills an in-memory H2 table with three items, then serves it through Jetty
 * on a loopback port taken from args[0], with TraceFilter in front of ItemServlet. Each GET runs
 * one LIKE query inside an audited "sql" call and a JDBC trace, prints the matching rows, then the
 * audit's show message if any, and finally checks the request's audit totals. The servlet sets a
 * new RequestContext for each request and clears it at the end, so the thread keeps none for the
 * next one.
 */
package kd.bos.example;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.context.RequestContext;
import kd.bos.ksql.DbType;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.trace.instrument.jdbc.JdbcTrace;
import kd.bos.trace.instrument.web.TraceFilter;

/**
 * The library's example. It plays the host (Jetty on a loopback port, TraceFilter in front of one
 * servlet) and the caller (a servlet that runs one traced, audited query on an H2 database):
 * <pre>mvn -q test-compile exec:java -Dexec.args=8080</pre>
 * then <code>curl -i 'http://127.0.0.1:8080/items?q=an'</code>. Settings are given as -D options.
 */
public class Example {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the
     * table made in main is still there for the servlet.
     */
    private static final String URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception {
        try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
            st.execute("create table item(id int primary key, name varchar(40))");
            st.execute("insert into item values (1, 'apple'), (2, 'banana'), (3, 'orange')");
        }
        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
        ServletContextHandler context = new ServletContextHandler();
        // TraceFilter runs before the servlet for every path on plain requests.
        context.addFilter(TraceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new ItemServlet()), "/");
        server.setHandler(context);
        server.start();
        // Blocks the main thread until the server stops.
        server.join();
    }

    static class ItemServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            String sql = "select id, name from item where name like ?";
            // A missing q matches every row, since the pattern becomes "%%".
            String q = req.getParameter("q") == null ? "" : req.getParameter("q");
            resp.setContentType("text/plain;charset=UTF-8");
            PrintWriter out = resp.getWriter();
            RequestContext.set(new RequestContext());
            // The audit call is declared after the connection, so it is closed first.
            try (Connection con = new KDConnection(DriverManager.getConnection(URL), DbType.H2, URL);
                 Auditable audit = Audit.audit("sql", sql, q)) {
                // error keeps a thrown SQLException so that executeAfter sees the failure; the
                // exception is rethrown unchanged.
                JdbcTrace.executeBefore(sql, "executeQuery");
                SQLException error = null;
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    // q is bound as a parameter, so it is matched as text inside the % wildcards.
                    ps.setString(1, "%" + q + "%");
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            out.println(rs.getInt(1) + " " + rs.getString(2));
                        }
                    }
                } catch (SQLException e) {
                    error = e;
                    throw e;
                } finally {
                    JdbcTrace.executeAfter(sql, error, con);
                }
            } catch (SQLException e) {
                // Wrapped because doGet may only throw ServletException or IOException.
                throw new ServletException(e);
            }
            try {
                // The show message is printed after the rows; finallyAudit may throw, and
                // RequestContext is cleared in any case.
                String message = Audit.getShowMessage();
                if (message != null) {
                    out.println(message);
                }
                Audit.finallyAudit();
            } finally {
                RequestContext.set(null);
            }
        }
    }
}
