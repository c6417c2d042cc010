/*
 * Defines the circuit-breaker event as a single shared first-level type with an empty parent name
 * and no parent type.
 */
package kd.bos.govern.eventdata.types;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.govern.eventdata.EventType;

/**
 * Calls cut off by a circuit breaker: a first-level type whose subtypes are added by their callers.
 */
public class CircuitBreakerEvent implements EventType {

    private static final String RES_PROJECT_NAME = "bos-apm";

    private static final String EMPTY_PARENT_NAME = "";

    /**
     * Built eagerly at class load; the private constructor keeps it the only instance.
     */
    private static final CircuitBreakerEvent instance = new CircuitBreakerEvent();

    /**
     * Shared through the one instance, so subtypes added by any caller through addSubTyp
     * accumulate in this list.
     */
    private List<EventType> subTypes = new ArrayList<>();

    private CircuitBreakerEvent() {
    }

    public static CircuitBreakerEvent getInstance() {
        return instance;
    }

    @Override
    public String getParentName() {
        return EMPTY_PARENT_NAME;
    }

    @Override
    public String getName() {
        return "CircuitBreakerEvent";
    }

    @Override
    public String getDesc() {
        // Resources.get answers the default text given here, because no text bundle is shipped.
        return Resources.get(RES_PROJECT_NAME, "CircuitBreakerEvent", "熔断事件");
    }

    @Override
    public List<EventType> getSubTypes() {
        return subTypes;
    }
}
