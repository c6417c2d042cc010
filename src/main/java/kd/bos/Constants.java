/*
 * Defines shared string constants: one configuration key for enabling web request timeouts and
 * five fixed string labels.
 */
package kd.bos;

public class Constants {
    public static final String WEB_REQUEST_TIMEOUT_ENABLE = "web.request.timeout.enable";
    public static final String WEB_REQUEST = "WebRequest";
    public static final String RPC_REQUEST = "RpcRequest";
    public static final String MQ_CONSUMER = "MQConsumer";
    public static final String THREAD_POOL = "ThreadPool";
    public static final String SCHEDULE_TASK = "BOSSchedule";
}
