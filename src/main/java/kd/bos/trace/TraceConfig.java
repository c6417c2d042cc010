/*
 * Decides whether tracing applies to a type, span, event or tag by looking up boolean keys under
 * the gov.trace prefix. The static initializer loads four settings through ConfigurationUtil, and
 * change listeners keep them current. The debug switch and the global events and tags switches
 * make the checks return true at once, and the reporter type chooses between two lookup schemes.
 * With reporter "sword", isSwordEnable resolves gov.trace.sword.<keys>.enable with a wildcard
 * fallback and a vip fallback. Otherwise isEnable resolves gov.trace.<keys>.enable with a default
 * given by the caller. Each scheme caches its answer per key combination, so a cached answer does
 * not change when the property changes later.
 */
package kd.bos.trace;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.trace.tracer.EnableConfig;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.SystemProperties;

/**
 * Trace的配置类，对外提供在某分类中，某些事件是否要被关注的逻辑
 */
public class TraceConfig {

    private static final String KEY_TRACE_DEBUG = "gov.trace.debug";
    /**
     * While this is true, every public check returns true.
     */
    private static boolean VALUE_TRACE_DEBUG = false;

    private static final String KEY_TRACE = "gov.trace";
    //事件类型
    private static final String KEY_EVENTS_ENABLE = "gov.trace.events.enable";
    private static boolean VALUE_EVENTS_ENABLE = false;

    //标签
    private static final String KEY_TAGS_ENABLE = "gov.trace.tags.enable";
    private static boolean VALUE_TAGS_ENABLE = false;

    //上报
    private static final String KEY_REPORTER_TYPE = "gov.trace.reporter.type";
    private static String VALUE_REPORTER_TYPE = "sword";
    /**
     * Derived from VALUE_REPORTER_TYPE and recomputed whenever it changes. It decides whether
     * isEnable hands over to isSwordEnable.
     */
    private static boolean VALUE_GOV_TRACE_REPORTER_SWORD_ENABLE = true;

    /**
     * Cache for isSwordEnable, keyed by the config keys joined with dots, such as "jdbc.query". It
     * is only ever filled and never cleared.
     */
    private static final ConcurrentHashMap<String,Boolean> REPORTER_TYPE_SWORD_ENABLE;

    /**
     * Cache for the generic scheme, keyed by each config key followed by a dot, such as
     * "jdbc.query.". It is only ever filled and never cleared.
     */
    private static final ConcurrentHashMap<String,Boolean> REPORTER_TYPE_OTHER_ENABLE;

    static {
        VALUE_TRACE_DEBUG = ConfigurationUtil.getBoolean(KEY_TRACE_DEBUG, VALUE_TRACE_DEBUG);
        ConfigurationUtil.observeChange(KEY_TRACE_DEBUG, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // The listener ignores newValue and re-reads the JVM system property.
                // Boolean.getBoolean returns true only for "true" in any case.
                VALUE_TRACE_DEBUG = Boolean.getBoolean(KEY_TRACE_DEBUG);
            }
        });
        VALUE_EVENTS_ENABLE = ConfigurationUtil.getBoolean(KEY_EVENTS_ENABLE, VALUE_EVENTS_ENABLE);
        ConfigurationUtil.observeChange(KEY_EVENTS_ENABLE, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                VALUE_EVENTS_ENABLE = Boolean.getBoolean(KEY_EVENTS_ENABLE);
            }
        });
        VALUE_TAGS_ENABLE = ConfigurationUtil.getBoolean(KEY_TAGS_ENABLE, VALUE_TAGS_ENABLE);
        ConfigurationUtil.observeChange(KEY_TAGS_ENABLE, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                VALUE_TAGS_ENABLE = Boolean.getBoolean(KEY_TAGS_ENABLE);
            }
        });
        VALUE_REPORTER_TYPE = ConfigurationUtil.getString(KEY_REPORTER_TYPE, VALUE_REPORTER_TYPE);
        // Only the exact lower-case "sword" selects the sword scheme.
        VALUE_GOV_TRACE_REPORTER_SWORD_ENABLE = VALUE_REPORTER_TYPE.equals("sword");
        ConfigurationUtil.observeChange(KEY_REPORTER_TYPE, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                VALUE_REPORTER_TYPE = System.getProperty(KEY_REPORTER_TYPE);
                // The type and its derived switch are updated together, so isEnable sees a
                // matching pair.
                VALUE_GOV_TRACE_REPORTER_SWORD_ENABLE = VALUE_REPORTER_TYPE.equals("sword");
            }
        });

        // Both caches start empty and are filled lazily through computeIfAbsent.
        REPORTER_TYPE_SWORD_ENABLE = new ConcurrentHashMap<>(256);
        REPORTER_TYPE_OTHER_ENABLE = new ConcurrentHashMap<>(256);
    }


    /**
     * Checks debug first, then the global events switch, then the per-event key. For type "jdbc"
     * and event "commit", the generic scheme reads gov.trace.jdbc.events.commit.enable and
     * defaults to false. The sword scheme ignores that default and uses its own fallbacks.
     */
    public static boolean isEventEnable(String type, String event) {
        if (VALUE_TRACE_DEBUG){
            return true;
        }
        if (VALUE_EVENTS_ENABLE) {
            return true;
        }
        return isEnable(false, type, "events", event);
    }

    /**
     * 查找配置
     * 优先查找SystemProperty，然后查找文件中的配置
     * @param key
     * @return
     */
    private static String getProperty(String key){
        String v = SystemProperties.get(key);
        // A null from SystemProperties falls through to EnableConfig. If that also returns null,
        // callers treat the key as unset.
        if(v == null){
            return EnableConfig.getProperty(key);
        }
        return v;
    }

    private static boolean isTrue(String key) {
        return "true".equals(getProperty(key));
    }

    public static boolean isTagEnable(String type, String tag) {
        if (VALUE_TRACE_DEBUG){
            return true;
        }
        if (VALUE_TAGS_ENABLE) {
            return true;
        }
        // Type "redis" with tag "db" reads gov.trace.redis.tags.db.enable and defaults to false in
        // the generic scheme.
        return isEnable(false, type, "tags", tag);
    }

    /**
     * Span是否是启动
     *
     * @param type
     * @param spanName
     * @return
     */
    public static boolean isSpanEnable(String type, String spanName) {
        if (VALUE_TRACE_DEBUG){
            return true;
        }
        // Span checks have no global switch. The generic scheme reads
        // gov.trace.<type>.<spanName>.enable and defaults to true.
        return isEnable(true, type, spanName);
    }

    /**
     * 某类型是否是启动 例如jdbc、http、redis等
     *
     * @param type
     * @return
     */
    public static boolean isTypeEnable(String type) {
        if (VALUE_TRACE_DEBUG){
            return true;
        }
        // In the generic scheme, "redis" reads gov.trace.redis.enable and defaults to true. In the
        // sword scheme, gov.trace.sword.redis.enable is read first, then
        // gov.trace.sword.redis.*.enable.
        return isEnable(true, type);
    }

    /**
     * get{param}.enable可多级连接
     *
     * @param defaultValue
     * @param configKeys
     * @return
     */
    private static boolean isEnable(boolean defaultValue, String... configKeys) {
        // In sword mode, defaultValue is ignored; the sword chain ends at the vip system property
        // instead.
        if (VALUE_GOV_TRACE_REPORTER_SWORD_ENABLE){
            return isSwordEnable(configKeys);
        }else {
            StringBuilder typeKeyStringBuilder = new StringBuilder(32);
            if (configKeys != null){
                for (String tempConfigKey : configKeys) {
                    typeKeyStringBuilder.append(tempConfigKey).append('.');
                }
            }else{
                typeKeyStringBuilder.append("default");
            }

            String reporterType = typeKeyStringBuilder.toString();

            // Keys ("jdbc","query") give the cache key "jdbc.query." and the lookup key
            // gov.trace.jdbc.query.enable. The default is not part of the cache key, so the first
            // answer computed for a combination is reused for every later caller.
            return REPORTER_TYPE_OTHER_ENABLE.computeIfAbsent(reporterType, key -> {
                StringBuilder sb = new StringBuilder(32);
                sb.append(KEY_TRACE);
                if (configKeys != null){
                    for (String tempConfigKey : configKeys){
                        sb.append('.').append(tempConfigKey);
                    }
                    sb.append('.');
                }
                sb.append("enable");

                String v = getProperty(sb.toString());
                // A missing property yields the caller's default. A present value is true only for
                // "true" in any case.
                if (v == null) {
                    return defaultValue;
                }
                return Boolean.parseBoolean(v);
            });
        }
    }


    /**
     * Lookup order for keys ("jdbc", "query"): gov.trace.sword.jdbc.query.enable, then
     * gov.trace.sword.jdbc.*.enable, then the system property trace.reporter.sword.vip.enable,
     * which is false when unset. Results are cached under all the config keys, e.g. "jdbc.query".
     */
    private static boolean isSwordEnable(String... configKeys){
        // traceType supplies the wildcard level, so ("jdbc","query") falls back to
        // gov.trace.sword.jdbc.*.enable. An empty key array makes it "default".
        String traceType = configKeys != null && configKeys.length > 0? configKeys[0] : "default";
        String cacheKey = configKeys != null ? String.join(".", configKeys) : traceType;
        return REPORTER_TYPE_SWORD_ENABLE.computeIfAbsent(cacheKey, key -> {
            StringBuilder sb = new StringBuilder(32);
            sb.append(KEY_TRACE);
            sb.append('.').append("sword");
            if (configKeys != null){
                for (String tempConfigKey : configKeys){
                    sb.append('.').append(tempConfigKey);
                }
                sb.append('.');
            }
            sb.append("enable");

            String v = getProperty(sb.toString());
            if (v == null){
                StringBuilder tempSb = new StringBuilder(32);
                tempSb.append(KEY_TRACE);
                tempSb.append('.').append("sword");
                tempSb.append('.').append(traceType);
                tempSb.append('.').append('*').append('.').append("enable");

                v = getProperty(tempSb.toString());
            }

            if (v == null){
                // Boolean.getBoolean reads only a JVM system property, not the EnableConfig file
                // that getProperty also consults.
                return Boolean.getBoolean("trace.reporter.sword.vip.enable");
            }
            return Boolean.parseBoolean(v);
        });
    }

    public static boolean isTraceEnable() {
        // Only the JVM system property is read here, not ConfigurationUtil or EnableConfig, and
        // the debug switch also enables tracing.
        return Boolean.getBoolean("gov.trace.enable") || VALUE_TRACE_DEBUG;
    }

}
