/*
 * Defines the limit event as a single shared first-level type with an empty parent name.
 */
package kd.bos.govern.eventdata.types;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.govern.eventdata.EventType;

/**
 * Requests limited or degraded: a first-level type whose subtypes are added by their callers.
 */
public class LimitEvent implements EventType {

    private static final String RES_PROJECT_NAME = "bos-apm";

    private static final String EMPTY_PARENT_NAME = "";

    /**
     * Created once at class load; the private constructor keeps it the only instance.
     */
    private static final LimitEvent instance = new LimitEvent();

    /**
     * Every caller's addSubTyp lands in this one list, because there is only one instance.
     */
    private List<EventType> subTypes = new ArrayList<>();

    private LimitEvent() {
    }

    public static LimitEvent getInstance() {
        return instance;
    }

    @Override
    public String getParentName() {
        return EMPTY_PARENT_NAME;
    }

    @Override
    public String getName() {
        return "LimitEvent";
    }

    @Override
    public String getDesc() {
        // With no text bundle shipped, Resources.get returns the default text passed here.
        return Resources.get(RES_PROJECT_NAME, "LimitEvent", "限流事件");
    }

    @Override
    public List<EventType> getSubTypes() {
        return subTypes;
    }
}
