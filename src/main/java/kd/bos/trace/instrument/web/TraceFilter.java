/*
 * A servlet filter that wraps HTTP requests in a trace span. doFilter passes static-resource paths
 * (scripts, styles, source maps, images, fonts) straight down the chain, and it does the same for
 * every path when the filter is disabled. Paths under CTLRES, and all other paths, go to
 * generateTraceId. That method reuses or creates a hex trace id, echoes it in a response header
 * and opens a span before running the chain. Afterwards it tags the span with the app id, user
 * name, status and masked request data, closes it, and writes a slow-log entry when the cost
 * exceeds the configured threshold.
 */
package kd.bos.trace.instrument.web;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.SetThreadName;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.trace.tracer.SlowConfig;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.MaskUtil;
import kd.bos.util.StringUtils;

/**
 * 用于设置traceId，以及打印请求URL解析参数。
 */
public class TraceFilter implements Filter {
    /**
     * Paths starting with this prefix are always traced, even when enable is false or the path
     * ends in a static-resource suffix.
     */
    public static final String CTLRES = "/kdctlres/";
    /**
     * Cookie name looked up by getSessionIds; init may replace it from the filter parameter of the
     * same name.
     */
    private String KERPSESSIONID_KEY = "KERPSESSIONID";
    /**
     * When false, only paths under CTLRES are traced; set by init from the enable parameter.
     */
    private boolean enable = true;

    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * System property names read on each slow request: when a property is absent its part is
     * logged, otherwise only the value true (any case) includes it.
     */
    private static final String KEY_LOGQUERYSTRING_ENABLE = "SlowLogger.web.queryString.enable";
    private static final String KEY_LOGPARAMS_ENABLE =  "SlowLogger.web.params.enable";


    //用于区分控件包中的请求
    public static boolean isDownloadPlugin(HttpServletRequest request, String path) {
        // Only the path is examined; the request argument is not used.
        return path.startsWith(CTLRES);
    }

    @Override
    public void destroy() {
    }

    /**
     * The client's traceId header is reused only if its trimmed text parses as a signed
     * hexadecimal long: "1a2b" passes, while "xyz" or "ffffffffffffffff" (beyond Long.MAX_VALUE)
     * fall back to a new id. The value stored and returned is the header as received.
     */
    private String createTraceId(HttpServletRequest req) {

        String clientTraceId = req.getHeader("traceId");
        boolean useClientTraceId = true;

        if (!StringUtils.isEmpty(clientTraceId)) {
            try {
                Long.parseLong(clientTraceId.trim(), 16);
            } catch (Exception ex) {
                useClientTraceId = false;
            }
        } else {
            useClientTraceId = false;
        }
        if (useClientTraceId) {
            TraceIdUtil.setCurrentTraceId(clientTraceId);
            return clientTraceId;
        }

        // A new id is generated as a long, rendered as hex, and registered through SetThreadName.
        long id = TraceIdUtil.createTraceId();
        String traceId = TraceIdUtil.idToHex(id);
        SetThreadName.setTraceId(traceId);
        return traceId;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {


        String servletPath = ((HttpServletRequest) request).getServletPath();

        // 取新控件包中资源
        boolean isNeedTrace = isDownloadPlugin((HttpServletRequest) request, servletPath);
        // The prefix check runs first, so a CTLRES resource ending in .js is still traced.
        if (isNeedTrace) {
            generateTraceId(request, response, chain);
        } else if ((!enable)
                || servletPath.endsWith(".js")
                || servletPath.endsWith(".css")
                || servletPath.endsWith(".map")
                || servletPath.endsWith(".jpg")
                || servletPath.endsWith(".jpeg")
                || servletPath.endsWith(".gif")
                || servletPath.endsWith(".bmp")
                || servletPath.endsWith(".png")
                || servletPath.endsWith(".woff")
                || servletPath.endsWith(".woff2")
        ) {
            chain.doFilter(request, response);
        } else {
            generateTraceId(request, response, chain);
        }
    }


    private boolean isSlowLoggerQueryStringEnable(){
        String str = System.getProperty(KEY_LOGQUERYSTRING_ENABLE);
        if(str != null){
            return "true".equalsIgnoreCase(str);
        }
        return true;
    }

    private boolean isSlowLoggerParamsEnable(){
        String str = System.getProperty(KEY_LOGPARAMS_ENABLE);
        if(str != null){
            return "true".equalsIgnoreCase(str);
        }
        return true;
    }

    /**
     * The span name is the request URL without its query string. The query string is captured
     * before the chain runs.
     */
    private void generateTraceId(ServletRequest request, ServletResponse response, FilterChain chain) throws
            IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        String spanName = req.getRequestURL().toString();
        String queryString = req.getQueryString();

        String traceId = createTraceId(req);
        HttpServletResponse res = (HttpServletResponse) response;
        // The header is added before the chain runs, while the response can still take headers.
        res.addHeader("traceId", traceId);

        TraceSpan span;
        // A thread flagged in ThreadTruck as an mservice request gets a VirtualMserviceRequst span
        // with a virtual-mservice client tag, unless the isTianshu header is "true". Every other
        // request gets a WebRequest span.
        if (Boolean.TRUE.toString().equals(ThreadTruck.get("isMserviceRequset"))
                && !Boolean.TRUE.toString().equals(req.getHeader("isTianshu"))) {
            span = Tracer.create("VirtualMserviceRequst", spanName, true);

            TraceSpan traceSpan = Tracer.getCurrentSpan();
            if (traceSpan != null) {
                TopologyTagInject.setWebTag(traceSpan.getInnerSpan(), TopologyTagInject.getClient("virtual-mservice"), "userClientAppId");
            }
        } else {
            span = Tracer.create("WebRequest", spanName, true);
        }

        // The finally block makes tagging, closing and slow logging happen even when the chain
        // throws.
        try {
            chain.doFilter(request, response);
        } finally {
            String appId = request.getParameter("appId");
            if (StringUtils.isNotEmpty(appId))
                span.addTag("appId", appId, true);

            Object rcinfo = ThreadTruck.get("rcinfo");
            if (rcinfo instanceof Map) {
                Map<String, String> rcInfoMap = (Map<String, String>) rcinfo;
                span.addTag("userName", rcInfoMap.get("userName"), true);
            }

            // The cost is read before the span closes and is compared with the WebRequest
            // threshold even for virtual spans. With a 3000 ms threshold, a 3500 ms request sets
            // force and a 3000 ms one does not. Force records the request-data tags and triggers
            // the slow log.
            int cost = span.getCost();
            boolean force = cost > SlowConfig.getSlowTime("WebRequest");
            if (queryString != null) {
                span.addTag("queryString", maskQueryString(queryString), force);
            }
            if (req.getCookies() != null) {
                span.addTag("cookies", getCookies(req), force);
            }

            String params = getParams(req);
            // The query string is masked a second time here so the log message carries the masked
            // form, not the raw one.
            queryString = maskQueryString(queryString);


            if (params != null) {
                span.addTag("parameter", params, force);
            }
            // The status defaults to "200" when ThreadTruck holds no Cosmic-Status entry.
            span.addTag("APICall.status", ThreadTruck.exists("Cosmic-Status") ? ThreadTruck.get("Cosmic-Status").toString() : "200", true);
            span.close();
            if (force) {

                String msg = "SlowLogger-WEB: web request cost " + cost + "ms,"
                        + "time is:" + dateTimeFormatter.format(LocalDateTime.now())
                        + ",traceId is:" + traceId;
                if (queryString != null && isSlowLoggerQueryStringEnable()) {
                    msg = msg + "\r\n the queryString is:\r\n    " + queryString;
                }
                if (params != null && isSlowLoggerParamsEnable()) {
                    msg = msg + "\r\n the params is:\r\n    " + params;
                }

                // The statistics are read for the current thread, which is the thread that ran the
                // chain.
                String statistics = TraceStatistics.getThreadTraceStatistic(Thread.currentThread());
                if (StringUtils.isNotEmpty(statistics)) {
                    // Statistics text uses &nbsp; and <br> markers. These are turned into a space
                    // and a newline for the plain-text log.
                    msg = msg + "\r\n the statics is:\r\n" + statistics.replaceAll("&nbsp;", " ").replaceAll("<br>", "\n");
                }
                // Writes the entry and bumps the WEB slow counters once per slow request.
                SlowLogger.log(msg, "SlowLogger", cost);
                SlowLogger.increase(1L, "WEB");
                SlowLogger.count("WEB");
            }
        }
    }

    /**
     * Returns a two-element array: the custom session cookie first, then JSESSIONID. A slot is
     * null when that cookie is missing, and a later cookie of the same name overwrites an earlier
     * one.
     */
    private String[] getSessionIds(HttpServletRequest req) {
        if (req.getCookies() == null || req.getCookies().length == 0) {
            return new String[]{null, null};
        }
        String KERPSESSIONID = null;
        String JSessionId = null;
        for (Cookie c : req.getCookies()) {
            if (c.getName().equals(this.KERPSESSIONID_KEY)) {
                KERPSESSIONID = c.getValue();
            } else if (c.getName().equals("JSESSIONID")) {
                JSessionId = c.getValue();
            }
        }
        return new String[]{KERPSESSIONID, JSessionId};
    }

    /**
     * Builds name=maskedValue pairs joined by ';'. A null cookie value is appended as the text
     * "null" because the ternary has type String.
     */
    private String getCookies(HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        if (cookies == null || cookies.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int reserveLength = MaskUtil.getReserveLength();
        for (int i = 0; i < cookies.length; i++) {
            Cookie c = cookies[i];
            if (i > 0) {
                sb.append(';');
            }
            String value = c.getValue();
            sb.append(c.getName()).append('=')
                    .append(value == null ? null : MaskUtil.maskString(value, reserveLength));
        }
        return sb.toString();
    }

    /**
     * Keeps only the first value of each parameter and returns a HashMap toString such as {a=1,
     * b=2}, with no fixed order. A null here means no parameter tag and no params line in the slow
     * log.
     */
    private String getParams(HttpServletRequest req) {
        Map<String, String[]> params = req.getParameterMap();
        if (params == null || params.size() == 0) {
            return null;
        }
        try {
            // An empty or null value array makes maskParams throw, which also ends up here as
            // null.
            params = maskParams(params);
        }
        catch (Exception e){
            // masking failed: do not record the parameters
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for(Map.Entry<String,String[]> entry : params.entrySet()){
            map.put(entry.getKey(),
                    entry.getValue() == null ? null : entry.getValue()[0]);
        }
        return map.toString();
    }

    /**
     * Everything up to the first '?' is copied unchanged. The rest is split on '&' with limit -1,
     * so empty segments survive: "a=1&" keeps its trailing '&'. A segment without '=' is masked
     * whole. A white-listed key stays readable and its value is masked with the noRecurse setting,
     * while any other key has both its name and its value masked.
     */
    private static String maskQueryString(String queryString) {
        if (!MaskUtil.enable()) {
            return queryString;
        }
        if (queryString == null || queryString.isEmpty()) {
            return queryString;
        }
        int reserveLength = MaskUtil.getReserveLength();
        boolean noRecurse = MaskUtil.isWhiteListNoRecurse();
        List<String> whiteKeys = MaskUtil.getWhiteKeys();

        String path;
        String paramPart;
        int queryStart = queryString.indexOf('?');
        if (queryStart < 0) {
            // we assume it starts with query string
            path = "";
            paramPart = queryString;
        } else {
            path = queryString.substring(0, queryStart + 1);
            paramPart = queryString.substring(queryStart + 1);
        }
        if (paramPart.isEmpty()) {
            return queryString;
        }

        StringBuilder sb = new StringBuilder(path);
        String[] segments = paramPart.split("&", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                sb.append('&');
            }

            String segment = segments[i];
            int eqIdx = segment.indexOf('=');
            if (eqIdx < 0) {
                // no value
                sb.append(MaskUtil.maskString(segment, reserveLength));
                continue;
            }
            String key = segment.substring(0, eqIdx);
            String value = segment.substring(eqIdx + 1);
            if (whiteKeys.contains(key)) {
                String maskedValue = MaskUtil.maskValueString(value, reserveLength, noRecurse);
                sb.append(key).append('=').append(maskedValue);
            } else {
                sb.append(MaskUtil.maskString(key, reserveLength)).append('=')
                        .append(MaskUtil.maskValueString(value, reserveLength));
            }

        }
        return sb.toString();
    }

    /**
     * Reports whether c is one of '?', '&' or '='.
     */
    private static boolean finded(char c) {
        char[] sp = {'?', '&', '='};
        for (char c1 : sp) {
            if (c1 == c) {
                return true;
            }
        }
        return false;
    }


    /**
     * With masking disabled, the same map comes back. Otherwise a new map holds only the first
     * value per key. Keys that need masking are stored under a masked name that maskKey makes
     * distinct from entries already placed.
     */
    private static Map<String, String[]> maskParams(Map<String, String[]> params) {
        if (MaskUtil.enable()) {
            int reserveLength = MaskUtil.getReserveLength();
            boolean noRecurse = MaskUtil.isWhiteListNoRecurse();
            Map<String, String[]> map = new HashMap<>(params.size());
            for (Map.Entry<String, String[]> entry : params.entrySet()) {
                String key = entry.getKey();
                String[] value = entry.getValue();
                if (MaskUtil.needMask(key)) {
                    String maskedKey = maskKey(MaskUtil.maskString(key, reserveLength), map);

                    final String maskedValue = value[0] == null ? null :
                            MaskUtil.maskValueString(value[0], reserveLength);
                    map.put(maskedKey, new String[]{maskedValue});
                } else {
                    final String maskedValue = value[0] == null ? null :
                            MaskUtil.maskValueString(value[0], reserveLength, noRecurse);
                    map.put(key, new String[]{maskedValue});
                }

            }
            return map;
        } else {
            return params;
        }
    }

    /**
     * Appends '*' until the name is unused, e.g. a second key that masks to "ab**" becomes
     * "ab***".
     */
    private static String maskKey(String key, Map<String, String[]> map) {
        String maskedKey = key;
        if (map.get(key) != null) {
            maskedKey = TraceFilter.maskKey(key + "*", map);
        }
        return maskedKey;
    }

    /**
     * An absent parameter leaves the field default in place.
     */
    @Override
    public void init(FilterConfig config) {
        String s = config.getInitParameter("enable");
        if (s != null) {
            enable = Boolean.parseBoolean(s);
        }

        s = config.getInitParameter("KERPSESSIONID_KEY");
        if (s != null) {
            KERPSESSIONID_KEY = s;
        }
    }

}
