package kd.bos.govern.eventdata;

import java.util.List;

/**
 * A type of governance event. A first-level type has an empty parent name and lists its subtypes.
 */
public interface EventType {

    String getParentName();

    String getName();

    String getDesc();

    List<EventType> getSubTypes();

    default void addSubTyp(EventType eventType) {
        getSubTypes().add(eventType);
    }
}
