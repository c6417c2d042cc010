package kd.bos.ksql.shell;

import java.sql.Connection;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * A connection that delegates to the real one and knows its database kind and URL.
 */
public class KDConnection extends DelegatingConnection<Connection> {

    private final int dbType;
    private final TraceInfo traceInfo;

    public KDConnection(Connection connection, int dbType, String url) {
        super(connection);
        this.dbType = dbType;
        this.traceInfo = new TraceInfo(url);
    }

    /**
     * A {@link kd.bos.ksql.DbType} code.
     */
    public int getDbType() {
        return dbType;
    }

    public TraceInfo traceInfo() {
        return traceInfo;
    }

    public static class TraceInfo {
        public final String originalUrl;

        TraceInfo(String originalUrl) {
            this.originalUrl = originalUrl;
        }
    }
}
