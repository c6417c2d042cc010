/*
 * Builds the registry of first-level event types. A static initializer first adds five built-in
 * singletons. It then adds each EventType implementation found through ServiceLoader that reports
 * at least one subtype, logging and skipping providers without subtypes. A failure while loading
 * one provider is logged, and the loop goes on with the next.
 */
package kd.bos.govern.eventdata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.govern.eventdata.types.CircuitBreakerEvent;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.govern.eventdata.types.ResourceUnclosedEvent;
import kd.bos.govern.eventdata.types.TerminationEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTypeManager {

    private static final Logger logger = LoggerFactory.getLogger(EventTypeManager.class);

    /**
     * Filled only during class initialization. getAllFirstEventType hands out this list itself, so
     * callers see and can change the shared copy.
     */
    private static final List<EventType> firstEventType = new ArrayList<>(8);

    static {
        firstEventType.add(LimitEvent.getInstance());
        firstEventType.add(TerminationEvent.getInstance());
        firstEventType.add(CircuitBreakerEvent.getInstance());
        firstEventType.add(MultiTenantResourceEvent.getInstance());
        firstEventType.add(ResourceUnclosedEvent.getInstance());
        ServiceLoader<EventType> serviceLoader = ServiceLoader.load(EventType.class);
        Iterator itr = serviceLoader.iterator();
        while (itr.hasNext()) {
            try {
                // next() instantiates the provider, so a bad class surfaces here as an Exception
                // or Error and is caught below.
                Object eventType = itr.next();
                if (eventType instanceof EventType) {
                    List<EventType> subTypes = ((EventType) eventType).getSubTypes();
                    if (subTypes != null && subTypes.size() > 0) {
                        firstEventType.add((EventType) eventType);
                        logger.info("EventTypeManager serviceLoader successfully loaded class: " + eventType.getClass().getName());
                    } else {
                        logger.warn("The eventType class {} has no subtypes,loading failed", eventType.getClass().getName());
                    }
                }
            } catch (Exception | Error e) {
                logger.error("Load eventType class failed,errorMessage:" + e.getMessage(), e);
            }
        }
    }

    /**
     * Calling this static method forces the class to initialize, which runs the loading block
     * above once.
     */
    public static void init() {

    }

    public static List<EventType> getAllFirstEventType() {
        return firstEventType;
    }
}
