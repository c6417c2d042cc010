/*
 * Holds, for each thread, the app id, form id and operation key of the operation it runs. set
 * stores a context for the calling thread and get reads back only what that same thread stored, so
 * threads never see each other's operation.
 */
package kd.bos.context;

import kd.bos.util.ThreadLocals;

/**
 * The form operation that the current thread runs.
 */
public class OperationContext {

    private static final ThreadLocal<OperationContext> current = ThreadLocals.create();

    private final String appId;
    private final String formId;
    private final String opKey;

    public OperationContext(String appId, String formId, String opKey) {
        this.appId = appId;
        this.formId = formId;
        this.opKey = opKey;
    }

    public static OperationContext get() {
        return current.get();
    }

    public static void set(OperationContext oc) {
        current.set(oc);
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public String getOpKey() {
        return opKey;
    }
}
