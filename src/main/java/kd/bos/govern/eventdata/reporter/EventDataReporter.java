/*
 * Decouples event producers from storage. report queues an EventData on a bounded in-memory queue
 * without blocking. One daemon thread, started when the class loads, drains the queue and hands
 * events to the EVENT_DATA storage reporter. It sends a single event when it had to wait for one
 * and a batch otherwise. Limit events are also counted in a metric as they are reported.
 */
package kd.bos.govern.eventdata.reporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.govern.GovernConfigs;
import kd.bos.govern.GovernDataType;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporterFactory;
import kd.bos.govern.eventdata.EventData;
import kd.bos.govern.eventdata.EventType;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;

public class EventDataReporter {

    /**
     * Holds at most 10,000 events. report uses offer, so once the queue is full, new events are
     * dropped and the caller never waits.
     */
    private static final BlockingQueue<EventData> eventDataQueue = new LinkedBlockingQueue<>(10000);

    private static String metricName = "kd.metrics.gov.event.limit.counts";

    private static Counter limitEventCounter = MetricSystem.counter(metricName);

    static {
        Thread reportThread = new Thread(() -> {
            while (true) {
                try {
                    int size = eventDataQueue.size();
                    if (size == 0) {
                        // With nothing queued, the thread blocks here until one event arrives,
                        // then sends it alone.
                        EventData eventData = eventDataQueue.take();
                        if (eventData != null) {
                            StorageReporterFactory.getStorageReporter(GovernDataType.EVENT_DATA).reporter(eventData);
                        }
                    } else {
                        // size is a snapshot, and only this thread removes elements, so each poll
                        // below returns an event. The batch-size check comes after the add, so a
                        // batch holds at least one event even if the configured size is zero or
                        // less.
                        List<GovernPoJo> governPoJos = new ArrayList<>(size);
                        for (int i = 0; i < size; i++) {
                            governPoJos.add(eventDataQueue.poll());
                            // 500 queued with a batch size of 100 sends 100.
                            if (governPoJos.size() >= GovernConfigs.getReportBatchSize()) {
                                break;
                            }
                        }
                        StorageReporterFactory.getStorageReporter(GovernDataType.EVENT_DATA).reporter(governPoJos);
                        governPoJos.clear();
                    }
                    // Sends one batch per round and then pauses a second, so a backlog drains at
                    // about one batch per second.
                    TimeUnit.MILLISECONDS.sleep(1000);
                } catch (Exception e) {
                    // Any failure, an interrupt included, only pauses the loop for three seconds;
                    // the thread never exits.
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (Exception ex) {
                        // 吞掉异常.
                    }
                }
            }
        }, "EventData-report");

        reportThread.setDaemon(true);
        reportThread.start();
    }

    public static void report(EventType eventType, String message) {
        report(new EventData(eventType, message));
    }

    public static void report(EventType eventType, String message, Throwable t) {
        report(new EventData(eventType, message, t));
    }

    /**
     * 容量预警事件上报
     *
     * @param capacitySceneName 容量预警场景名称
     * @param eventType 事件类型
     * @param message 描述信息
     */
    public static void capacityReport(EventType eventType, String message, String capacitySceneName) {
        report(new EventData(eventType, message, capacitySceneName, null));
    }

    public static void report(EventData eventData) {
        eventDataQueue.offer(eventData);
        //记录降级数
        if (LimitEvent.getInstance().getName().equals(eventData.getFirstEventType())) {
            limitEventCounter.inc();
        }
    }


}
