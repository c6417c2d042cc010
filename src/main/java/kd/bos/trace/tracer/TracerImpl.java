/*
 * Static tracing facade over the InnerTracer obtained from InnerFactory. create picks a real or an
 * empty TraceSpanImpl from the TraceConfig switches, the cross-node flag, the thread's tracing
 * state and a set of reporter types. The close, tag and event calls forward to the current
 * thread's span when there is one. It also keeps a small instrument map for each thread, keyed by
 * thread id, which a thread-end listener and a per-thread initializer prune. The reporter-type set
 * is read once at class load and read again whenever that configuration key changes.
 */
package kd.bos.trace.tracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.thread.ThreadEndClear;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.MemSpan;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * 跟踪器 <br>
 * 该类向外暴露的方法为静态方法<br>
 */
public class TracerImpl {

    /** 跟踪内核实现类 */
    private static InnerTracer innerTracer = createInnerTracer();
    /** 按线程id保存的插桩数据 */
    private static Map<Long, Map<MemSpan, Long>> methodInstrument = new ConcurrentHashMap<>();

    /** 线程首次使用时清理该线程残留的插桩数据，并提供移除该线程插桩数据的关闭器 */
    private static ThreadLocal<AutoCloseable> instrumentCleaner = new ThreadLocal<AutoCloseable>() {
        // Runs once per thread, on its first instrumentCleaner.get(). Thread ids can be reused, so
        // a map left under the same id is emptied before the new thread uses it. The returned
        // closer removes the thread's entry.
        protected AutoCloseable initialValue() {
            Long threadId = Thread.currentThread().getId();
            Map<MemSpan, Long> instrumentMap = methodInstrument.get(threadId);
            if (null != instrumentMap) {
                instrumentMap.clear();
            }
            return () -> methodInstrument.remove(threadId);
        }
    };
    private static final String GOV_TRACE_REPORTER_TYPES = "gov.trace.reporter.types";
    private static volatile Set<String> TRACE_REPORT_TYPES_SET;

    static {
        // Drops every entry whose thread id is not in the set passed to the listener. It collects
        // those ids first and removes them afterwards.
        ThreadEndClear.addListener(threadidSet -> {
            List<Long> remove = new ArrayList<>();
            methodInstrument.forEach((k, v) -> {
                if (!threadidSet.contains(k)) {
                    remove.add(k);
                }
            });
            remove.forEach(k -> methodInstrument.remove(k));
        });

        readTraceReporterTypes();
        ConfigurationUtil.observeChange(GOV_TRACE_REPORTER_TYPES, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                readTraceReporterTypes();
            }
        });
    }

    /**
     * Builds a new set and publishes it through a single volatile write, so isExport sees either
     * the old set or the full new one. Any RuntimeException leaves the previous set in place.
     */
    private static void readTraceReporterTypes() {
        try {
            String property = System.getProperty(GOV_TRACE_REPORTER_TYPES);
            if (StringUtils.isEmpty(property)) {
                Set<String> NEW_TRACE_REPORT_TYPES_SET = new HashSet<>(2);
                NEW_TRACE_REPORT_TYPES_SET.add("WebRequest");
                NEW_TRACE_REPORT_TYPES_SET.add("RpcRequest");
                TRACE_REPORT_TYPES_SET = NEW_TRACE_REPORT_TYPES_SET;
            } else {
                // For the property "Job, Mq" the set becomes {WebRequest, RpcRequest, Job, Mq}.
                // The two defaults are always included, and duplicates collapse.
                String[] split = property.split(",");
                Set<String> NEW_TRACE_REPORT_TYPES_SET = new HashSet<>(split.length);
                NEW_TRACE_REPORT_TYPES_SET.add("WebRequest");
                NEW_TRACE_REPORT_TYPES_SET.add("RpcRequest");
                for (String name : split) {
                    NEW_TRACE_REPORT_TYPES_SET.add(name.trim());
                }
                TRACE_REPORT_TYPES_SET = NEW_TRACE_REPORT_TYPES_SET;
            }

        } catch (RuntimeException e) {
        }
    }

    private static InnerTracer createInnerTracer() {
        return InnerFactory.getTracer();
    }

    static InnerTracer getInnerTracer() {
        return innerTracer;
    }

    /**
     * 获取当前跟踪跨度，注意该方法会通过当前线程获取跟踪跨度对象，异步调用中不能保证一致 <br>
     * 
     * @return 当前跟踪跨度
     */
    public static TraceSpan getCurrent() {
        return TraceSpanImpl.getCurrent();
    }

    /**
     * 关闭当前跟踪跨度，如果不存在跟踪跨度，则不做任何操作
     */
    public static void close() {
        TraceSpan span = TraceSpanImpl.getCurrent();
        if (span != null) {
            span.close();
        }
    }

    /**
     * 当前线程是否启用跟踪
     * 
     * @return 如果当前线程启用了跟踪返回true，否则false.
     */
    public static boolean isTracing() {
        return innerTracer.isTracing();
    }

    /**
     * 创建一新的跟踪跨度 <br>
     * 注意可能会有跟踪跨度重复创建问题：如果当前容器或其他三方库等已经创建好了跟踪，但未检查是否存在跟踪，而直接覆盖创建跟踪跨度。 <br>
     * 
     * @param type
     *            跟踪跨度类型
     * @param name
     *            跟踪跨度名称
     * @param isCrossNode
     *            是否强制推送跨节点
     * @return 跟踪跨度对象
     */
    public static TraceSpanImpl create(String type, String name, boolean isCrossNode) {
        // 如果状态未启动，或者跟踪跨度类型和名称被禁用，则返回空对象（但仍然会创建对象）
        // 如果需要跨节点，则不考虑禁用状态直接执行
        if (!TraceConfig.isTraceEnable()) {
            // When tracing is disabled globally, the result is always an empty span, even for
            // cross-node calls.
            return TraceSpanImpl.createEmpty(type, name);
        }
        // 1.需要跨节点的
        // 2.需要导出的
        // 3.当前线程已启用跟踪的
        // 4.跨度和类型都启用的
        if ((isCrossNode || (TraceConfig.isTypeEnable(type) && TraceConfig.isSpanEnable(type, name)))) {
            // A cross-node span skips the type and span checks, but it still needs active tracing
            // or an exported type. For example, a "WebRequest" span on a thread that is not
            // tracing is still real, because that type is in the export set.
            if (isTracing() || isExport(type)) {
                return new TraceSpanImpl(type, name, isCrossNode);
            }
        }
        return TraceSpanImpl.createEmpty(type, name);
    }

    /**
     * 是否为需要导出的跟踪跨度类型
     * 
     * @param type
     *            跟踪跨度类型
     * @return 需要导出返回true，否则false
     */
    private static boolean isExport(String type) {
        return TRACE_REPORT_TYPES_SET.contains(type);
    }

    /**
     * 添加tag到当前跟踪跨度中,如果不存在跟踪跨度,则不做任何操作
     * 
     * @param key
     *            标签key
     * @param value
     *            标签值
     * @see TracerImpl#addTag(String, String, boolean)
     */
    public static void addTag(String key, String value) {
        // Same as the three-argument form with force set to false.
        addTag(key, value, false);
    }

    /**
     * 添加tag到当前跟踪跨度中,如果不存在跟踪跨度,则不做任何操作
     * 
     * @param key
     *            标签key
     * @param value
     *            标签值
     * @param force
     *            是否强制添加
     */
    public static void addTag(String key, String value, boolean force) {
        TraceSpan span = TraceSpanImpl.getCurrent();
        if (span != null) {
            // The force flag is passed through to the span unchanged.
            span.addTag(key, value, force);
        }
    }

    /**
     * 为当前跟踪跨度添加事件
     * 
     * @param event
     *            事件内容
     */
    public static void logEvent(String event) {
        TraceSpan span = TraceSpanImpl.getCurrent();
        if (span != null) {
            span.logEvent(event);
        }
    }

    /**
     * Call this from the owning thread, because the id comes from the current thread and the plain
     * HashMap is used only by that thread.
     */
    public static Map<MemSpan, Long> getInstrumentMap() {
        Long threadId = Thread.currentThread().getId();
        Map<MemSpan, Long> instrumentMap = methodInstrument.computeIfAbsent(threadId, (key) -> {
            return new HashMap<>(2);
        });
        // This runs after computeIfAbsent, so on a thread's first call any stale map found under a
        // reused id is cleared before it is returned.
        instrumentCleaner.get();
        // 数据过多时清空
        if (instrumentMap.size() > 3) {
            // The map holds at most a few entries between calls. If it has grown to four, the next
            // call empties it completely.
            instrumentMap.clear();
        }
        return instrumentMap;
    }

    public static Map<MemSpan, Long> getInstrumentMap(Thread t) {
        // Returns null if that thread never called getInstrumentMap or if its entry has already
        // been removed.
        return methodInstrument.get(t.getId());
    }
}
