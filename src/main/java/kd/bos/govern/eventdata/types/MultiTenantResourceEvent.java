/*
 * Defines a two-level event type: a top-level singleton and five nested leaf subtypes, each a
 * singleton created in its own class's static initializer. Building the top-level instance asks
 * each nested class for its instance, which triggers that class's initialization, so once loading
 * finishes the top-level list names all five leaves. Leaves report the top-level name as their
 * parent and null as their subtypes. An event built from OverBorrowEvent therefore carries first
 * type "MultiTenantResourceEvent" and second "OverBorrowEvent", while the top-level instance gives
 * "" and its own name.
 */
package kd.bos.govern.eventdata.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.govern.eventdata.EventType;

public class MultiTenantResourceEvent implements EventType {

    private static final String PROJECT_NAME = "bos-apm";

    /**
     * Not final; the constructor reads it to tell whether the top-level instance exists yet.
     */
    private static MultiTenantResourceEvent eventInstance = new MultiTenantResourceEvent();

    /**
     * Every instance, leaves included, gets its own list, but only the top-level instance exposes
     * it through getSubTypes.
     */
    private List<EventType> subTypes = new ArrayList<>(1);

    /**
     * Subtypes run this constructor too, while their classes are still initializing, so each of
     * their own lists holds at least a null for itself; their getSubTypes overrides hide those
     * lists. Only eventInstance collects all five instances.
     * When a subtype's class initializes first, eventInstance is built while that subtype's
     * getInstance still gives null; the subtype's own construction, which follows, takes that
     * null's place.
     */
    private MultiTenantResourceEvent() {
        // The order of these calls sets the order of the subtypes in the top-level list.
        subTypes.add(MultiTenantResourceEvent.OverBorrowEvent.getInstance());
        subTypes.add(MultiTenantResourceEvent.OverflowEvent.getInstance());
        subTypes.add(MultiTenantResourceEvent.ThreadReleaseEvent.getInstance());
        subTypes.add(MultiTenantResourceEvent.ThreadPoolRejectEvent.getInstance());
        subTypes.add(MultiTenantResourceEvent.FilePermissionErrorEvent.getInstance());
        if (eventInstance != null) {
            Collections.replaceAll(eventInstance.subTypes, null, this);
        }
    }

    @Override
    public String getParentName() {
        // An empty parent name marks this as a first-level type.
        return "";
    }

    @Override
    public String getName() {
        return "MultiTenantResourceEvent";
    }

    @Override
    public String getDesc() {
        return Resources.get(PROJECT_NAME, "MultiTenantResourceEvent", "多租户资源隔离事件");
    }

    @Override
    public List<EventType> getSubTypes() {
        return subTypes;
    }

    @Override
    public void addSubTyp(EventType eventType) {
        subTypes.add(eventType);
    }

    /**
     * Returns null only while this class is still initializing, for example inside a nested
     * class's initializer triggered from the constructor.
     */
    public static MultiTenantResourceEvent getInstance() {
        return eventInstance;
    }

    public static class OverBorrowEvent extends MultiTenantResourceEvent {
        /**
         * Created when this nested class initializes; the super constructor runs while this field
         * is still null.
         */
        private static OverBorrowEvent overBorrowEvent = new OverBorrowEvent();

        public static OverBorrowEvent getInstance() {
            return overBorrowEvent;
        }

        private OverBorrowEvent() {
        }

        @Override
        public String getName() {
            return "OverBorrowEvent";
        }

        @Override
        public String getParentName() {
            // super.getName() calls the parent's method directly, so this always yields
            // "MultiTenantResourceEvent" even though getName is overridden here.
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "OverBorrowEvent","租户配额耗尽");
        }

        @Override
        public List<EventType> getSubTypes() {
            // null marks a leaf; the inherited list is never exposed.
            return null;
        }
    }

    /**
     * Leaf with the same layout as OverBorrowEvent: a static singleton, the parent name taken from
     * the top-level getName, and null subtypes.
     */
    public static class OverflowEvent extends MultiTenantResourceEvent {
        private static OverflowEvent overflowEvent = new OverflowEvent();

        public static OverflowEvent getInstance() {
            return overflowEvent;
        }

        private OverflowEvent() {
        }

        @Override
        public String getName() {
            return "OverflowEvent";
        }

        @Override
        public String getParentName() {
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "OverflowEvent","线程池溢出");
        }

        @Override
        public List<EventType> getSubTypes() {
            return null;
        }
    }

    /**
     * Same leaf layout; its instance fills the third slot of the top-level list.
     */
    public static class ThreadReleaseEvent extends MultiTenantResourceEvent {
        private static ThreadReleaseEvent threadReleaseEvent = new ThreadReleaseEvent();

        public static ThreadReleaseEvent getInstance() {
            return threadReleaseEvent;
        }

        private ThreadReleaseEvent() {
        }

        @Override
        public String getName() {
            return "ThreadReleaseEvent";
        }

        @Override
        public String getParentName() {
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "ThreadReleaseEvent","超时线程释放");
        }

        @Override
        public List<EventType> getSubTypes() {
            return null;
        }
    }

    /**
     * Same leaf layout; its instance fills the fourth slot of the top-level list.
     */
    public static class ThreadPoolRejectEvent extends MultiTenantResourceEvent {
        private static ThreadPoolRejectEvent threadPoolRejectEvent = new ThreadPoolRejectEvent();

        public static ThreadPoolRejectEvent getInstance() {
            return threadPoolRejectEvent;
        }

        private ThreadPoolRejectEvent() {
        }

        @Override
        public String getName() {
            return "ThreadPoolRejectEvent";
        }

        @Override
        public String getParentName() {
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "ThreadPoolRejectEvent","线程池拒绝");
        }

        @Override
        public List<EventType> getSubTypes() {
            return null;
        }
    }

    /**
     * Same leaf layout; it is the last subtype the top-level constructor adds.
     */
    public static class FilePermissionErrorEvent extends MultiTenantResourceEvent {
        private static FilePermissionErrorEvent filePermissionErrorEvent = new FilePermissionErrorEvent();
        public static FilePermissionErrorEvent getInstance() {
            return filePermissionErrorEvent;
        }
        private FilePermissionErrorEvent() {
        }
        @Override
        public String getName() {
            return "FilePermissionErrorEvent";
        }
        @Override
        public String getParentName() {
            return super.getName();
        }
        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "FilePermissionErrorEvent", "跨数据中心访问文件服务器错误");
        }
        @Override
        public List<EventType> getSubTypes() {
            // As with the other leaves, null here keeps this type at the second level.
            return null;
        }
    }
}
