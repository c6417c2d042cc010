package kd.bos.trace.reporter.topology;

import kd.bos.instance.Instance;
import kd.bos.trace.core.MemSpan;

/**
 * Adds the tags that place a span in the call topology. A null span is skipped.
 */
public class TopologyTagInject {

    public static void setCompentTag(MemSpan span, String ipAndPort, String dbType, String component) {
        if (span != null) {
            span.addTag("ipAndPort", ipAndPort);
            span.addTag("dbType", dbType);
            span.addTag("component", component);
        }
    }

    public static void setWebTag(MemSpan span, String client, String destAppId) {
        if (span != null) {
            span.addTag("client", client);
            span.addTag("destAppId", destAppId);
        }
    }

    /**
     * The calling client of a type: the type at this application.
     */
    public static String getClient(String type) {
        return type + "@" + Instance.getAppName();
    }
}
