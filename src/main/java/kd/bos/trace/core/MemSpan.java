package kd.bos.trace.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A span kept in memory: type, name, start time, cost once finished, tags and events.
 */
public class MemSpan {

    private final String type;
    private final String name;
    private final long startTime = System.currentTimeMillis();
    private long cost = -1;
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();

    public MemSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The cost in ms once finished; before that, the time elapsed so far.
     */
    public long getCost() {
        return cost < 0 ? System.currentTimeMillis() - startTime : cost;
    }

    /**
     * Fixes the cost; a second call changes nothing.
     */
    public void finish() {
        if (cost < 0) {
            cost = System.currentTimeMillis() - startTime;
        }
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void logEvent(String event) {
        events.add(event);
    }

    public List<String> getEvents() {
        return events;
    }
}
