/*
 * Defines the termination event as a single shared first-level type with an empty parent name.
 */
package kd.bos.govern.eventdata.types;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.govern.eventdata.EventType;

/**
 * Work terminated: a first-level type whose subtypes are added by their callers.
 */
public class TerminationEvent implements EventType {

    private static final String RES_PROJECT_NAME = "bos-apm";

    private static final String EMPTY_PARENT_NAME = "";

    /**
     * Created eagerly at class load; the private constructor keeps it the only instance.
     */
    private static final TerminationEvent instance = new TerminationEvent();

    /**
     * Because the instance is shared, subtypes added by any caller through addSubTyp collect here.
     */
    private List<EventType> subTypes = new ArrayList<>();

    private TerminationEvent() {
    }

    public static TerminationEvent getInstance() {
        return instance;
    }

    @Override
    public String getParentName() {
        return EMPTY_PARENT_NAME;
    }

    @Override
    public String getName() {
        return "TerminationEvent";
    }

    @Override
    public String getDesc() {
        // Resources.get answers with the default text given here, since no text bundle is shipped.
        return Resources.get(RES_PROJECT_NAME, "TerminationEvent", "终止事件");
    }

    @Override
    public List<EventType> getSubTypes() {
        return subTypes;
    }
}
