package kd.bos.trace.tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.trace.core.MemSpan;

public class TraceStatistics {

    /**
     * One line per span of the thread's instrument map, in the order they began: type, name, cost
     * and sql tag, parted by &amp;nbsp; and each ended by &lt;br&gt;. Empty when there is none.
     */
    public static String getThreadTraceStatistic(Thread thread) {
        Map<MemSpan, Long> instrumentMap = TracerImpl.getInstrumentMap(thread);
        if (instrumentMap == null) {
            return "";
        }
        List<Map.Entry<MemSpan, Long>> entries = new ArrayList<>(instrumentMap.entrySet());
        entries.sort(Map.Entry.comparingByValue());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<MemSpan, Long> entry : entries) {
            MemSpan span = entry.getKey();
            sb.append(span.getType()).append("&nbsp;").append(span.getName())
                    .append("&nbsp;").append(span.getCost()).append("ms");
            String sql = span.getTags().get("sql");
            if (sql != null) {
                sb.append("&nbsp;").append(sql);
            }
            sb.append("<br>");
        }
        return sb.toString();
    }
}
