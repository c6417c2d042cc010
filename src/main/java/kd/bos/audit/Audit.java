/*
 * Tracks per-request resource costs as a set of named CostItems and turns items that report a
 * warning into log, trace and, optionally, exception output. Settings come from System properties
 * read in the static block and refreshed by ConfigurationUtil listeners; item templates are parsed
 * from audit.items or a bundled resource and copied into each new Audit. The current thread's
 * Audit is fetched reflectively from RequestContext and cached in a thread local, and audit and
 * auditDirect use it to record costs by comma-separated, case-insensitive names. When auditing is
 * enabled, finallyAudit ends a request: it may throw OverCostException and then clears the thread
 * local.
 */
package kd.bos.audit;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.api.Probe;
import kd.bos.bundle.Resources;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.EnableConfig;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.sdk.annotation.ScriptDeprecated;

/**
 * Instances are Serializable, but the audit log context is transient and is rebuilt lazily on
 * first use after deserialization.
 */
@ScriptDeprecated
public class Audit implements Serializable {

    /**
     * traceConfig
     */
    public static final String tracer_name = "audit";
    /**
     * Tag names added to the audit span in toTrace; both tags are written when either one is
     * enabled in TraceConfig.
     */
    public static final String tracer_summary_name = "summary";
    public static final String tracer_detail_name = "detail";

    /**
     * System property keys; every one except audit.log.enable, which toTrace reads on each call,
     * has a ConfigurationUtil listener registered in the static block.
     */
    public final static String profile_audit_config_items_key = "audit.items";
    public final static String profile_audit_config_enable_key = "audit.enable";
    public final static String profile_audit_config_detail_key = "audit.detail";
    public final static String profile_audit_use_inner_config_key = "audit.use_inner_config";
    public final static String profile_audit_config_logcost_key = "audit.logCost";
    public final static String profile_audit_config_logmaxsize_key = "audit.logMaxSize";
    public final static String profile_audit_config_startup_delay_key = "audit.startup.delay";
    public final static String profile_audit_config_showmessage_instead_exception_key = "audit.showmessage.enable";
    public final static String profile_audit_config_log_enable_key = "audit.log.enable";
    public final static String profile_audit_config_showmessage_cost_threashold_key = "audit.showmessage.cost.threshold";

    private static final long serialVersionUID = -7112179670990094702L;
    /**
     * Classpath resource holding item templates, loaded instead of audit.items when
     * audit.use_inner_config is true.
     */
    private static final String inner_config_file = "/kd/bos/audit/audit.items";
    /**
     * No-op handle that audit returns when auditing is off, no Audit is bound to the thread, or no
     * named item exists, so callers can close the result without checking.
     */
    private final static Auditable empty = () -> {
    };
    /**
     * Maximum length in characters of a report logged by toTrace; a longer report is cut to this
     * length and gets "..." appended.
     */
    private static int logMaxSize;

    // 上送 audit 中可选的参数内容的最大内存占用
    private static int maxParamsDataSize = 5 * 1024 * 1024;

    /**
     * Caches the comma split of each distinct names string, so repeated calls with the same string
     * skip splitting; shared by audit, auditDirect and isEnable(String).
     */
    private static Map<String, String[]> namesMap = new ConcurrentHashMap<>();

    /**
     * Templates parsed by loadTemplateFromConfig; the whole list is swapped in one assignment, so
     * a new Audit copies either the old list or the new one.
     */
    private static List<CostItem> ciTemplates = new ArrayList<>(0);

    private static boolean enable;
    private static boolean logDetail;
    private static boolean useInnerConfig;
    private static boolean ifLogCost;
    private static boolean showMessageInsteadException;
    /**
     * Latches to true once the startup delay has passed, and isEnable returns early from then on.
     */
    private static boolean overDelayed = false;

    private static long delayTS;
    /**
     * Time of class initialization; audit.startup.delay is measured from here.
     */
    private static long startupTS = System.currentTimeMillis();
    private static Method getRequestContext;
    private static Method getAudit;
    /**
     * Per-thread Audit resolved as RequestContext.get().getAudit() through the reflected methods;
     * a null context yields null, and any reflection failure is rethrown as RuntimeException.
     */
    private static ThreadLocal<Audit> paTH = ThreadLocals.create(() -> {
        try {
            Object rc = getRequestContext.invoke(null);
            return rc == null ? null : (Audit) getAudit.invoke(rc);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    });

    static {
        // read each setting and re-read it when the configuration changes
        enable = Boolean.getBoolean(profile_audit_config_enable_key);
        // These listeners ignore newValue and read System properties again, so they rely on the
        // new value already being set there when they are notified.
        ConfigurationUtil.observeChange(profile_audit_config_enable_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                Audit.enable = Boolean.getBoolean(profile_audit_config_enable_key);
            }
        });

        logDetail = ConfigurationUtil.getBoolean(profile_audit_config_detail_key, false);
        ConfigurationUtil.observeChange(profile_audit_config_detail_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                Audit.logDetail = Boolean.getBoolean(profile_audit_config_detail_key);
            }
        });

        useInnerConfig = Boolean.getBoolean(profile_audit_use_inner_config_key);
        ConfigurationUtil.observeChange(profile_audit_use_inner_config_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                Audit.useInnerConfig = Boolean.getBoolean(profile_audit_use_inner_config_key);
                // Turning the flag on reloads templates from the bundled file; turning it off
                // loads nothing, so the current templates stay until audit.items next changes.
                if (useInnerConfig) {
                    loadTemplateFromConfig(true);
                }
            }
        });

        ifLogCost = Boolean.getBoolean(profile_audit_config_logcost_key);
        ConfigurationUtil.observeChange(profile_audit_config_logcost_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                Audit.ifLogCost = Boolean.getBoolean(profile_audit_config_logcost_key);
            }
        });

        // Defaults to true when the property is absent; any value other than "true", ignoring
        // case, turns it off.
        showMessageInsteadException = Boolean.parseBoolean(System.getProperty(profile_audit_config_showmessage_instead_exception_key, "true"));
        ConfigurationUtil.observeChange(profile_audit_config_showmessage_instead_exception_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                Audit.showMessageInsteadException = Boolean.parseBoolean(System.getProperty(profile_audit_config_showmessage_instead_exception_key, "true"));
            }
        });

        // Default is 2 * 1024 * 1024 = 2097152 characters; a non-numeric value makes parseInt
        // throw, which here fails initialization of the class.
        logMaxSize = Integer.parseInt(System.getProperty(profile_audit_config_logmaxsize_key, String.valueOf(2 * 1024 * 1024)));
        ConfigurationUtil.observeChange(profile_audit_config_logmaxsize_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                Audit.logMaxSize = Integer.parseInt(System.getProperty(profile_audit_config_logmaxsize_key, String.valueOf(2 * 1024 * 1024)));
            }
        });

        // Startup delay in milliseconds; 0 or less means auditing is active as soon as it is
        // enabled.
        delayTS = Long.parseLong(System.getProperty(profile_audit_config_startup_delay_key, "0"));
        ConfigurationUtil.observeChange(profile_audit_config_startup_delay_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                Audit.delayTS = Long.parseLong(System.getProperty(profile_audit_config_startup_delay_key, "0"));
            }
        });

        ConfigurationUtil.observeChange(profile_audit_config_items_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // Changes to audit.items are ignored while the bundled file is in use.
                if (!useInnerConfig) {
                    loadTemplateFromConfig(false);
                }
            }
        });

        // Initial template load, from the bundled file or from audit.items depending on the flag
        // read above.
        loadTemplateFromConfig(useInnerConfig);

        // Resolves RequestContext.get and getAudit by name; if either cannot be found, the
        // RuntimeException makes initialization of this class fail.
        try {
            Class<?> cls = Class.forName("kd.bos.context.RequestContext");
            getRequestContext = cls.getMethod("get");
            getAudit = cls.getMethod("getAudit");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Milliseconds after an Audit's creation beyond which getShowMessage looks for a warning;
        // defaults to 2000.
        showMessageCostThreshold = Long.parseLong(System.getProperty(profile_audit_config_showmessage_cost_threashold_key, "2000"));
        ConfigurationUtil.observeChange(profile_audit_config_showmessage_cost_threashold_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                Audit.showMessageCostThreshold = Long.parseLong(System.getProperty(profile_audit_config_showmessage_cost_threashold_key, "2000"));
            }
        });
    }

    private String traceId;
    private String serviceName;
    /**
     * Items keyed by lowercased name; the TreeMap makes logReport visit them in name order, so the
     * numbered warnings come out sorted.
     */
    private Map<String, CostItem> costItemMap = new TreeMap<>();
    /**
     * Created on demand by getAuditLogContext and left out of serialization.
     */
    private transient AuditLogContext ctx;
    private static long showMessageCostThreshold;
    /**
     * Set after the items are copied; getShowMessage measures elapsed request time from it.
     */
    private long createTime;

    /**
     * Each instance starts with its own objects from CostItem.copy for the templates current at
     * construction.
     */
    public Audit(String traceId) {
        this.traceId = traceId;
        //init items
        addWithConfigured();
        createTime = System.currentTimeMillis();
    }

    /**
     * Builds the template list from the bundled resource when the argument is true, otherwise from
     * the audit.items property. Entries are separated by newline, carriage return or semicolon and
     * trimmed; an entry that CostItem.of rejects is logged and skipped. If the resource cannot be
     * read or the property is absent, lines stays null and the existing templates are kept.
     */
    private static void loadTemplateFromConfig(boolean fireByUseInnerConfig) {
        String lines = null;
        if (fireByUseInnerConfig) {
            try (InputStream in = EnableConfig.class.getResourceAsStream(inner_config_file)) {
                // 从内部配置文件加载信息
                try (InputStreamReader ir = new InputStreamReader(in)) {
                    char[] buf = new char[1024];
                    StringBuilder sb = new StringBuilder();
                    for (int size; (size = ir.read(buf)) != -1; ) {
                        sb.append(buf, 0, size);
                    }
                    lines = sb.toString();
                }
            } catch (Exception e) {
                AuditLogger.log(e.getMessage());
            }
        } else {
            lines = System.getProperty(profile_audit_config_items_key);
        }

        if (lines != null) {
            List<CostItem> buf = new ArrayList<>();
            for (String line : StringUtils.split(lines, true, '\n', '\r', ';')) {
                line = line.trim();
                try {
                    CostItem item = CostItem.of(line);
                    buf.add(item);
                } catch (Exception e) {
                    AuditLogger.log(e.getMessage());
                }
            }
            // Assigned only after the loop, so the shared field never holds a partly built list.
            ciTemplates = buf;
        }
    }

    /**
     * Returns the current thread's Audit or null. A null cached earlier, for example while no
     * request context existed, is dropped and looked up again once RequestContext.get returns
     * non-null; lookup errors are logged and the cached value is returned.
     */
    static Audit get() {
        Audit audit = paTH.get();
        try {
            if (audit == null && (getRequestContext.invoke(null) != null)) {
                paTH.remove();
                audit = paTH.get();
            }
        } catch (Exception e) {
            AuditLogger.log(e.getMessage());
        }

        return audit;
    }

    /**
     * Returns the named cost item of the current thread's audit, or null if there is none.
     */
    static CostItem getCostItem(String name) {
        Audit pa = get();
        return pa == null ? null : pa.get(name);
    }

    /**
     * Returns the Auditable from CostItem.cost for each named item present in the current Audit.
     * With "db_cost,redis", each item found gives its own handle and the combined handle closes
     * them in that order; items not found are skipped, and if none is found the no-op handle is
     * returned.
     */
    public static Auditable audit(String names, Object... params) {
        if (!isEnable()) {
            return empty;
        }

        Audit audit = get();
        if (audit == null) {
            return empty;
        }

        String[] segs = namesMap.computeIfAbsent(names, s -> StringUtils.split(s, true, ','));
        // Runs before any item lookup, so the redis probe is touched even when the item is absent.
        scriptAudit(segs);
        if (segs.length == 1) {
            CostItem ci = getCostItem(names);
            if (ci == null) {
                return empty;
            }
            return ci.cost(params);
        } else {
            List<Auditable> ads = new ArrayList<>(segs.length);
            for (String seg : segs) {
                CostItem ci = getCostItem(seg);
                if (ci != null) {
                    ads.add(ci.cost(params));
                }
            }
            if (ads.isEmpty()) {
                return empty;
            }
            return () -> {
                for (Auditable ad : ads) {
                    ad.close();
                }
            };
        }
    }

    /**
     * 直接审计
     */
    public static boolean auditDirect(String names, int times, long costs, long maxCost, Object... params) {
        // Records a cost measured by the caller (times, total cost, maximum cost) on each named
        // item present, without returning a handle; returns true if at least one item was found
        // and false when auditing is off, no Audit is bound, or no name matches.
        if (isEnable()) {
            String[] segs = namesMap.computeIfAbsent(names, s -> StringUtils.split(s, true, ','));
            scriptAudit(segs);
            if (segs.length == 1) {
                return isAudited(getCostItem(names), times, costs, maxCost, params);
            } else {
                return isAuditedSeg(segs, times, costs, maxCost, params);
            }
        }
        return false;
    }

    /**
     * Applies the direct cost to every segment that has an item, first logging that item's cost
     * when audit.logCost is on; the result is true if any segment matched.
     */
    private static boolean isAuditedSeg(String[] segs, int times, long costs, long maxCost, Object... params) {
        boolean audited = false;
        for (String seg : segs) {
            CostItem ci = getCostItem(seg);
            if (ci != null) {
                if (isLogCost()) {
                    logCost(ci);
                }
                ci.costDirect(times, costs, maxCost, params);
                if (!audited) {
                    audited = true;
                }
            }
        }
        return audited;
    }

    /**
     * Single-item counterpart of isAuditedSeg; a null item records nothing and gives false.
     */
    private static boolean isAudited(CostItem ci, int times, long costs, long maxCost, Object... params) {
        if (ci != null) {
            if (isLogCost()) {
                logCost(ci);
            }
            ci.costDirect(times, costs, maxCost, params);
            return true;
        }
        return false;
    }

    /**
     * Returns warning text for the current request once it has run longer than the threshold, or
     * null. With the default 2000 ms, an Audit created 2500 ms ago gives 2500 > 2000 and
     * warnMessage is consulted, which still returns null unless some warned item's threshold is
     * set to throw.
     */
    public static String getShowMessage() {
        if (isEnable() && isShowMessageInsteadException()) {
            Audit audit = get();
            if (audit != null) {
                long costTime = System.currentTimeMillis() - audit.createTime;
                if (costTime > showMessageCostThreshold) {
                    return warnMessage("getShowMessage");
                }
            }
        }
        return null;
    }

    /**
     * In exception mode a qualifying warning is thrown as OverCostException; the finally clears
     * the thread local whether or not it throws, so the next request on this thread resolves its
     * own Audit.
     */
    public static void finallyAudit() {
        if (isEnable()) {
            try {
                throwMessage();
            } finally {
                reset();
            }
        }
    }

    /**
     * Acts only in exception mode; in show-message mode warnings reach callers through
     * getShowMessage instead.
     */
    private static void throwMessage() {
        if (!isShowMessageInsteadException()) {
            String msg = warnMessage("finallyAudit");
            if (msg != null) {
                throw new OverCostException(msg);
            }
        }
    }

    /**
     * Collects warnings from all items of the current Audit, writes them as one numbered report to
     * the trace span and the log, and returns the report prefixed with "[traceId=...]" only when a
     * warned item's threshold is set to throw; otherwise null.
     */
    private static String warnMessage(String tracerName) {
        Audit pa = get();
        if (pa == null || pa.costItemMap.isEmpty()) { // current thread can't allocate audit
            return null;
        }
        List<String> msgs = new ArrayList<>(pa.costItemMap.size());
        List<CostItem> cis = new ArrayList<>(msgs.size());
        // AtomicBoolean lets the lambda in logReport set the flag, since locals captured by a
        // lambda must be effectively final.
        AtomicBoolean throwException = new AtomicBoolean(false);
        logReport(pa, msgs, cis, throwException);
        if (!msgs.isEmpty()) {
            // log warnning
            StringBuilder sb = new StringBuilder(1024);
            if (pa.serviceName != null) {
                sb.append(pa.serviceName);
            }
            // Header is the optional service name, the localized key text, the warning count and a
            // localized suffix; each warning then follows on its own line numbered 1., 2., and so
            // on.
            sb.append(getAudit_log_key()).append(msgs.size()).append(Resources.getString("bos-apm", "Audit_1", ""));

            for (int i = 0, n = msgs.size(); i < n; ++i) {
                sb.append('\n').append(i + 1).append('.').append(msgs.get(i));
            }

            // Tracing and logging happen for every non-empty report, even when null is returned
            // afterwards.
            toTrace(tracerName, cis, sb);
            if (throwException.get()) {
                return new StringBuilder(26 + sb.length()).append("[traceId=").append(pa.getTraceId()).append(
                        ']').append(sb).toString();
            }
        }
        return null;
    }

    /**
     * For each item, optionally logs its cost, then, if it yields a warning, reports the message
     * and its top stack messages and appends the message to msgs and the item to cis;
     * throwException becomes true once any warned item's threshold has isThrowException set.
     */
    private static void logReport(Audit pa, List<String> msgs, List<CostItem> cis, AtomicBoolean throwException) {
        for (Map.Entry<String, CostItem> entry : pa.costItemMap.entrySet()) {
            CostItem ci = entry.getValue();
            if (isLogCost()) {
                logCost(ci);
            }
            // 如果立即告警，则超阈值时马上报告，只有在 showMessage。
            if (!ci.getCostThreshold().isWarnningImmediately() || isShowMessageInsteadException()) {
                ci.getWarnning().ifPresent(info -> {
                    String msg = info.getMsg();
                    msgs.add(msg);
                    cis.add(ci);
                    AuditLogger.report(ci, msg);
                    for (String stackMsg : info.getTopStackMsgs()) {
                        AuditLogger.report(ci, stackMsg);
                    }
                    if (!throwException.get() && ci.getCostThreshold().isThrowException()) {
                        throwException.set(true);
                    }
                });
            }
        }
    }

    /**
     * Adds summary and detail tags to an audit span when tracing and the audit trace type are on,
     * then logs the report. Truncation happens after tagging, so the span keeps the full text;
     * with logMaxSize 2097152, a longer report is logged as its first 2097152 chars plus "...".
     * audit.log.enable, read on each call, selects the Logback logger over AuditLogger.
     */
    private static void toTrace(String tracerName, List<CostItem> cis, StringBuilder sb) {
        try (TraceSpan ts = Tracer.create(tracer_name, tracerName)) {
            // 调用链 trace
            if (Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_name)) {
                if (TraceConfig.isTagEnable(tracer_name, tracer_summary_name) || TraceConfig.isTagEnable(
                        tracer_name, tracer_detail_name)) {
                    ts.addTag(tracer_summary_name, cis.toString());
                    ts.addTag(tracer_detail_name, sb.toString());
                }
            }
            if (sb.length() > logMaxSize) { // truncate an overly long log message
                sb.setLength(logMaxSize);
                sb.append("...");
            }
            boolean auditLogEnable = Boolean.parseBoolean(System.getProperty(profile_audit_config_log_enable_key, "false"));
            if (auditLogEnable) {
                LogbackAuditLogger.log(sb.toString());
            } else {
                AuditLogger.log(sb.toString());
            }
        }
    }

    /**
     * Reports an item's simple string only when it has recorded cost; a null item is ignored.
     */
    static void logCost(CostItem ci) {
        if (null != ci) {
            if (ci.hasCost()) {
                String msg = ci.toSimpleString();
                AuditLogger.report(ci, msg);
            }
        }
    }

    /**
     * True when enabled and, if a startup delay is set, that delay has passed. With delayTS 60000,
     * a call 30000 ms after class load returns false, and one at 61000 ms returns true and stays
     * true.
     */
    public static boolean isEnable() {
        if (Audit.enable) {
            if (Audit.delayTS > 0) {
                if (overDelayed) { // 减少System.currentTimeMillis调用。
                    return true;
                }
                return overDelayed = System.currentTimeMillis() - Audit.startupTS > Audit.delayTS;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * True when auditing is active and at least one comma-separated name has an item in the
     * current Audit; it records nothing and does not touch the redis probe.
     */
    public static boolean isEnable(String auditNames) {
        if (isEnable()) {
            Audit audit = get();
            if (audit == null) {
                return false;
            }
            String[] segs = namesMap.computeIfAbsent(auditNames, s -> StringUtils.split(s, true, ','));
            for (String seg : segs) {
                CostItem ci = audit.get(seg);
                if (ci != null) {
                    return true;
                }
            }
        }

        return false;
    }

    static boolean isShowMessageInsteadException() {
        return Audit.showMessageInsteadException;
    }

    static boolean isLogDetail() {
        return Audit.logDetail;
    }

    static boolean isLogCost() {
        return Audit.ifLogCost;
    }

    /**
     * Clears the thread-local value so the next get() resolves the Audit from RequestContext
     * again.
     */
    static void reset() {
        paTH.remove();
    }

    /**
     * Copies every template into this instance under its lowercased name; a later template with
     * the same name replaces an earlier one.
     */
    private void addWithConfigured() {
        if (ciTemplates != null && !ciTemplates.isEmpty()) {
            for (CostItem ci : ciTemplates) {
                add(ci.getName(), ci.copy());
            }
        }
    }

    /**
     * Lowercasing uses the default locale, as get does; both must lowercase the same way for
     * lookups to succeed.
     */
    private void add(final String name, final CostItem ci) {
        costItemMap.put(name.toLowerCase(), ci);
    }

    public CostItem get(String name) {
        return costItemMap.get(name.toLowerCase());
    }

    /**
     * Returns the map's live key set of lowercased names, in sorted order.
     */
    public Set<String> keys() {
        return costItemMap.keySet();
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getTraceId() {
        return traceId;
    }

    @Override
    public String toString() {
        // Service name, or empty text, followed by the item map's own toString.
        return (serviceName == null ? "" : serviceName) + costItemMap;
    }

    /**
     * Creates a DefaultAuditLogContext on the first call and returns the same one afterwards;
     * after deserialization a new one is created.
     */
    public AuditLogContext getAuditLogContext() {
        if (ctx == null) {
            ctx = new DefaultAuditLogContext();
        }
        return ctx;
    }

    /**
     * Localized label from the bos-apm bundle, used in the warning report header.
     */
    public static String getAudit_log_key() {
        return Resources.getString("bos-apm", "Audit_0");
    }

    public static int getLogMaxSize() {
        return logMaxSize;
    }

    public static void setLogMaxSize(int logMaxSize) {
        Audit.logMaxSize = logMaxSize;
    }

    public static int getMaxParamsDataSize() {
        return maxParamsDataSize;
    }

    public static void setMaxParamsDataSize(int maxParamsDataSize) {
        Audit.maxParamsDataSize = maxParamsDataSize;
    }

    /**
     * 自动触发指定的脚本特征
     */
    private static void scriptAudit(String[] names) {
        // Touches the redis probe at most once per call, on the first name that is redis,
        // redis_sessionless or redis_sessionable compared in lowercase; null or empty names are
        // skipped.
        if (names == null || names.length <= 0) {
            return;
        }
        for (String name : names) {
            if (name == null || name.length() == 0) {
                continue;
            }
            String lowerCaseName = name.toLowerCase(Locale.ENGLISH);
            if ("redis".equals(lowerCaseName)
                    || "redis_sessionless".equals(lowerCaseName)
                    || "redis_sessionable".equals(lowerCaseName)) {
                Probe.touch("redis");
                return;
            }
        }
    }
}
