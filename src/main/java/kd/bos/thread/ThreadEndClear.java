/*
 * When the class first loads, starts a single daemon thread that loops forever: it sleeps, gathers
 * the ids of all live threads, then passes that set to each registered listener in turn.
 */
package kd.bos.thread;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A daemon that hands each listener the ids of the live threads, every thread.end.clear.interval
 * ms (60000 by default), so that per-thread data of ended threads can be dropped.
 */
public class ThreadEndClear {

    private static final Logger logger = LoggerFactory.getLogger(ThreadEndClear.class);
    /**
     * Copy-on-write, so listeners can be added while the daemon is iterating without a
     * ConcurrentModificationException.
     */
    private static final List<Consumer<Set<Long>>> listeners = new CopyOnWriteArrayList<>();

    static {
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    // The interval is read again on every pass, so a changed setting takes effect
                    // after the current sleep.
                    Thread.sleep(Long.getLong("thread.end.clear.interval", 60000L));
                    Set<Long> ids = new HashSet<>();
                    // getAllStackTraces covers only live threads, so the id of an ended thread is
                    // missing from the set.
                    for (Thread t : Thread.getAllStackTraces().keySet()) {
                        ids.add(t.getId());
                    }
                    for (Consumer<Set<Long>> listener : listeners) {
                        // All listeners receive the same mutable set, so a change made by one
                        // listener is seen by the listeners after it.
                        listener.accept(ids);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop for good, and nothing restarts the daemon.
                    return;
                } catch (RuntimeException e) {
                    // A listener that throws skips the listeners after it for this pass only; the
                    // next pass runs normally.
                    logger.warn("ThreadEndClear listener failed", e);
                }
            }
        }, "ThreadEndClear");
        // Marked daemon so that it never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public static void addListener(Consumer<Set<Long>> listener) {
        listeners.add(listener);
    }
}
