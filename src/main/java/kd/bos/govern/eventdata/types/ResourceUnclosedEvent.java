package kd.bos.govern.eventdata.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.govern.eventdata.EventType;

/**
 * 资源未关闭事件，存在资源未关闭的情况
 *
 */
public class ResourceUnclosedEvent implements EventType {

    private static final String RES_PROJECT_NAME = "bos-apm";

    private static final String EMPTY_PARENT_NAME = "";

    private static final ResourceUnclosedEvent instance = new ResourceUnclosedEvent();

    private List<EventType> subTypes = new ArrayList<>();

    /**
     * This also runs for DataSetUnclosedEvent; during that class's initialization its getInstance
     * returns null, so the subtype's own list holds null, hidden by its getSubTypes override.
     * When DataSetUnclosedEvent initializes first, instance is built while that getInstance still
     * gives null; the DataSetUnclosedEvent constructed next takes that null's place.
     */
    public ResourceUnclosedEvent() {
        // 初始化添加子类事件，目前dataset未关闭
        subTypes.add(ResourceUnclosedEvent.DataSetUnclosedEvent.getInstance());
        if (instance != null) {
            Collections.replaceAll(instance.subTypes, null, this);
        }
    }

    public static ResourceUnclosedEvent getInstance() {
        return instance;
    }

    @Override
    public String getParentName() {
        // An empty parent name marks this as a first-level type.
        return EMPTY_PARENT_NAME;
    }

    @Override
    public String getName() {
        return "ResourceUnclosedEvent";
    }

    @Override
    public String getDesc() {
        return Resources.get(RES_PROJECT_NAME, "ResourceUnclosedEvent", "资源未关闭事件");
    }

    @Override
    public List<EventType> getSubTypes() {
        return subTypes;
    }

    /**
     * dataset未关闭事件
     */
    public static class DataSetUnclosedEvent extends ResourceUnclosedEvent {

        private static final DataSetUnclosedEvent instance = new DataSetUnclosedEvent();

        public static DataSetUnclosedEvent getInstance() {
            return instance;
        }

        @Override
        public String getName() {
            return "DataSetUnclosedEvent";
        }

        @Override
        public String getDesc() {
            return Resources.get(RES_PROJECT_NAME, "DataSetUnclosedEvent", "线程结束dataset未关闭事件");
        }

        @Override
        public String getParentName() {
            // super.getName() always gives "ResourceUnclosedEvent", the first-level name.
            return super.getName();
        }

        @Override
        public List<EventType> getSubTypes() {
            // Empty rather than null as in the multi-tenant leaves; both mean no subtypes.
            return Collections.emptyList();
        }
    }

}
