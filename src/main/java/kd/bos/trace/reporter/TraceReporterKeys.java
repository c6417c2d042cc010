/*
 * String constants for trace reporting: property key names, and the type names zipkin and sword
 * that select a reporter, grouped by reporter.
 */
package kd.bos.trace.reporter;

public class TraceReporterKeys {
    public static final String KEY_REPORTER_DEBUG = "gov.trace.reporter.debug";
    public static final String KEY_REPORTER_TYPE = "gov.trace.reporter.type";

    //------------zipkin begin-------------------
    public static final String REPORTER_ZIPKIN = "zipkin";
    /**
     * Type names carry no dots, unlike the dotted property keys around them.
     */
    public static final String REPORTER_ZIPKIN_KAFKA = "zipkin-kafka";


    public static final String KEY_REPORTER_ZIPKIN_URL = "trace.reporter.zipkin.url";
    public static final String KEY_REPORTER_ZIPKIN_KAFKA_URL = "trace.reporter.zipkin.kafka.url";
    public static final String KEY_REPORTER_ZIPKIN_KAFKA_TOPIC = "trace.reporter.zipkin.kafka.topic";
    public static final String KEY_REPORTER_ZIPKIN_KAFKA_ENCODING = "trace.reporter.zipkin.kafka.encoding";
    //------------zipkin end--------------------

    //------------sword begin-------------------
    public static final String REPORTER_SWORD = "sword";
    /**
     * Despite the REPORTER_ prefix, these three are dotted property keys for enable switches,
     * unlike the plain type names REPORTER_SWORD_ES and REPORTER_SWORD_KAFKA.
     */
    public static final String REPORTER_SWORD_ES_ENABLE = "trace.reporter.sword.es.enable";
    public static final String REPORTER_SWORD_KAFKA_ENABLE = "trace.reporter.sword.kafka.enable";
    public static final String REPORTER_SWORD_VIP_ENABLE = "trace.reporter.sword.vip.enable";


    public static final String REPORTER_SWORD_ES = "sword-es";
    public static final String REPORTER_SWORD_KAFKA = "sword-kafka";


    /**
     * The search-cluster connection keys use the gov.reporter prefix rather than trace.reporter.
     */
    public static final String GOV_KEY_REPORTER_ES_URL = "gov.reporter.es.url";
    public static final String GOV_KEY_REPORTER_ES_USER = "gov.reporter.es.user";
    public static final String GOV_KEY_REPORTER_ES_PWD = "gov.reporter.es.pwd";

    //es ssl认证配置
    public static final String GOV_KEY_REPORTER_ES_SSL_ENABLE = "gov.reporter.es.ssl.enable";
    /**
     * Keys for the certificate location and its password, used with the SSL switch above.
     */
    public static final String GOV_KEY_REPORTER_ES_CERTIFICATE_PATH = "gov.reporter.es.certificate.path";
    public static final String GOV_KEY_REPORTER_ES_CERTIFICATE_PASSWORD = "gov.reporter.es.certificate.password";


    /**
     * Kafka keys for the sword reporter: servers, topic, SASL mechanism, login module class and
     * credentials.
     */
    public static final String KEY_REPORTER_SWORD_KAFKA_URL = "trace.reporter.sword.kafka.url";
    public static final String KEY_REPORTER_SWORD_KAFKA_TOPIC = "trace.reporter.sword.kafka.topic";
    public static final String KEY_REPORTER_SWORD_KAFKA_SASL_SASLMECHANISM = "trace.reporter.sword.kafka.sasl.saslMechanism";
    public static final String KEY_REPORTER_SWORD_KAFKA_SASL_LOGINMODULECLASS = "trace.reporter.sword.kafka.sasl.loginModuleClass";
    public static final String KEY_REPORTER_SWORD_KAFKA_USER = "trace.reporter.sword.kafka.user";
    public static final String KEY_REPORTER_SWORD_KAFKA_PWD = "trace.reporter.sword.kafka.pwd";

    //------------sword end-------------------
}
