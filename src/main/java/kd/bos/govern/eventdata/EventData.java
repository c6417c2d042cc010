/*
 * Captures one governance event as a flat record. It holds the event's two-level type and message.
 * It adds context read when the event is built: trace, tenant, account and user ids from the
 * current thread's request info, app, form and operation key from the operation context, and the
 * cluster, app, instance and local IP of this process. data2map flattens the record into a
 * string-keyed map, appending any attached throwable's stack trace to the message and splitting
 * long text across two keys.
 */
package kd.bos.govern.eventdata;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.govern.GovernPoJo;
import kd.bos.instance.Instance;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.NetAddressUtils;

public class EventData extends GovernPoJo {

    /**
     * Read once at class load. Boolean.getBoolean is true only when the system property is the
     * text "true" in any letter case, and then the constructor leaves userName null, so reports
     * carry no user name.
     */
    private static final boolean logAnonymityEnable = Boolean.getBoolean("log.anonymity.enable");

    private String firstEventType;// event Type
    private String secondEventType;
    private String sceneName;

    /**
     * Sets no event type, message, timestamp or throwable; only the process-level fields from
     * their initializers get values.
     */
    private EventData() {
    }

    public EventData(EventType eventType, String message) {
        this(eventType, message, null, null);
    }

    public EventData(EventType eventType, String message, Throwable t) {
        this(eventType, message, null, t);
    }

    /**
     * eventType must not be null. Its parent name becomes the first-level type and its own name
     * the second, so a subtype yields its parent's name plus its own, while a top-level type with
     * an empty parent yields "" as the first. Field initializers written below this constructor
     * still run before its body, so cluster, app, instance and IP are already set here.
     */
    public EventData(EventType eventType, String message, String capacitySceneName, Throwable t) {
        this.firstEventType = eventType.getParentName();
        this.secondEventType = eventType.getName();
        this.sceneName = capacitySceneName;
        // A null message becomes "" so data2map can append to it and take its length.
        this.message = message == null ? "" : message;
        this.timestamp = System.currentTimeMillis();
        // Request info comes from a thread-bound store, so the ids reflect the thread that builds
        // the event. Anything other than a Map leaves all of them null.
        Object rcInfo = ThreadTruck.get("rcinfo");
        if (rcInfo instanceof Map) {
            Map<String, String> rcInfoMap = (Map<String, String>) rcInfo;
            // A key missing from the map leaves the matching field null.
            this.traceId = rcInfoMap.get("traceId");
            this.tenantId = rcInfoMap.get("tenantId");
            this.accountId = rcInfoMap.get("accountId");
            this.userId = rcInfoMap.get("userId");
            if (!logAnonymityEnable) {
                this.userName = rcInfoMap.get("userName");
            }
        }
        // Without an operation context, appId, formId and opKey stay null.
        final OperationContext oc = OperationContext.get();
        if (oc != null) {
            this.appId = oc.getAppId();
            this.formId = oc.getFormId();
            this.opKey = oc.getOpKey();
        }
        // Kept as the Throwable itself; its stack trace is rendered only when data2map runs.
        this.throwable = t;
    }

    /**
     * These four initializers run for every event object built, not once per process.
     */
    private String clusterName = Instance.getClusterName();//集群名
    private String appName = Instance.getAppName();//应用名
    private String instanceId = Instance.getInstanceId();//实例id
    private String ip = NetAddressUtils.getLocalIpAddress();//ip
    private String appId;//appid
    private String formId;
    private String opKey;
    private String traceId;//traceid
    private String tenantId;//租户id
    private String accountId;// 账套id
    private String userId;//用户id
    private String userName;// 脱敏无
    private String message; // 信息
    private Long timestamp;// 事件产生时间戳
    private Throwable throwable;


    public String getFirstEventType() {
        return firstEventType;
    }

    public void setFirstEventType(String firstEventType) {
        this.firstEventType = firstEventType;
    }

    public String getSecondEventType() {
        return secondEventType;
    }

    public void setSecondEventType(String secondEventType) {
        this.secondEventType = secondEventType;
    }

    public String getSceneName() {
        return sceneName;

    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppId() {
        return appId;
    }

    public EventData setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getTraceId() {
        return traceId;
    }

    public EventData setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public EventData setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public EventData setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public EventData setMessage(String message) {
        this.message = message;
        return this;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Prints the whole trace, causes included, into an in-memory writer. Closing a StringWriter is
     * declared to throw IOException, and that case yields an empty string.
     */
    private String convertStackTraceToString(Throwable throwable) {
        try (StringWriter sw = new StringWriter();
             PrintWriter pw = new PrintWriter(sw)) {

            throwable.printStackTrace(pw);

            return sw.toString();
        } catch (IOException ex) {
            return "";
        }
    }

    @Override
    public Map<String, Object> data2map() {
        Map<String, Object> map = new HashMap<>();
        map.put("firstEventType", firstEventType);
        map.put("secondEventType", secondEventType);
        map.put("sceneName", sceneName);
        map.put("clusterName", clusterName);
        map.put("appName", appName);
        map.put("appId", appId);
        map.put("formId", formId);
        map.put("opKey", opKey);
        map.put("instanceId", instanceId);
        map.put("ip", ip);
        map.put("traceId", traceId);
        map.put("tenantId", tenantId);
        map.put("accountId", accountId);
        map.put("userId", userId);
        map.put("userName", userName);
        // The trace goes into the map's copy of the message; the stored message stays as given.
        String message = this.message;
        if (throwable != null) {
            // A message "m" with an exception becomes "m", then CRLF, then the printed trace.
            message += "\r\n" + convertStackTraceToString(throwable);
        }

        // Splits at 256 characters. A 300-character text puts characters 0 to 255 under message
        // and the remaining 44 under message2. message2 has no cap, and it is absent when the text
        // is 256 characters or shorter.
        if (message.length() > 256) {
            map.put("message", message.substring(0, 256));
            map.put("message2", message.substring(256));
        } else {
            map.put("message", message);
        }
        map.put("timestamp", timestamp);
        return map;
    }
}
