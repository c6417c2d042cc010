/*
 * Maps cost item names to localized descriptions from the bos-apm resource bundle. The map of
 * suppliers is filled on first use, so each description is fetched from Resources at lookup time
 * rather than at startup. Known names become "[name]description", names starting with function_ or
 * operation_ get a prefix description followed by the rest of the name, and any other name is
 * returned unchanged.
 */
package kd.bos.audit;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.bundle.Resources;

class AuditDesc {
    /**
     * Suppliers defer the Resources lookup to each call; the three redis names share one
     * description key.
     */
    private static final Map<String, Supplier<String>> costItemNameDescMap = new HashMap<>();
    private static final String BOS_APM = "bos-apm";
    private static final String AUDIT_DESC_FIVE = "AuditDesc_5";

    private static void initCostItemNameDescMap() {
        costItemNameDescMap.put("db_cost", () -> Resources.getString(BOS_APM, "AuditDesc_0"));
        costItemNameDescMap.put("tx_duration", () -> Resources.getString(BOS_APM, "AuditDesc_1"));
        costItemNameDescMap.put("tx_times", () -> Resources.getString(BOS_APM, "AuditDesc_2"));
        costItemNameDescMap.put("connection_cost", () -> Resources.getString(BOS_APM, "AuditDesc_3"));
        costItemNameDescMap.put("connection_holding", () -> Resources.getString(BOS_APM, "AuditDesc_4"));
        costItemNameDescMap.put("redis", () -> Resources.getString(BOS_APM, AUDIT_DESC_FIVE));
        costItemNameDescMap.put("redis_sessionable", () -> Resources.getString(BOS_APM, AUDIT_DESC_FIVE));
        costItemNameDescMap.put("redis_sessionless", () -> Resources.getString(BOS_APM, AUDIT_DESC_FIVE));
        costItemNameDescMap.put("mservice_cost", () -> Resources.getString(BOS_APM, "AuditDesc_6"));
        costItemNameDescMap.put("dubbo_cost", () -> Resources.getString(BOS_APM, "AuditDesc_7"));
        costItemNameDescMap.put("sql", () -> Resources.getString(BOS_APM, "AuditDesc_8"));
        costItemNameDescMap.put("sql_null_filter", () -> Resources.getString(BOS_APM, "AuditDesc_9"));
        costItemNameDescMap.put("sql_pk_range_filter", () -> Resources.getString(BOS_APM, "AuditDesc_10"));
        costItemNameDescMap.put("sql_express_property_filter", () -> Resources.getString(BOS_APM, "AuditDesc_11"));
        costItemNameDescMap.put("dlock_cost", () -> Resources.getString(BOS_APM, "AuditDesc_12"));
        costItemNameDescMap.put("id_cost", () -> Resources.getString(BOS_APM, "AuditDesc_13"));
        costItemNameDescMap.put("function", () -> Resources.getString(BOS_APM, "AuditDesc_14"));
        costItemNameDescMap.put("operation", () -> Resources.getString(BOS_APM, "AuditDesc_15"));
        costItemNameDescMap.put("datasource", () -> Resources.getString(BOS_APM, "AuditDesc_16"));
    }

    /**
     * Fills the map under a lock on the first call; an empty map is the signal that it has not
     * been filled yet.
     */
    static String getCostItemNameDesc(String costItemName) {
        synchronized (costItemNameDescMap) {
            if (costItemNameDescMap.isEmpty()) {
                initCostItemNameDescMap();
            }
        }
        Supplier<String> supplier = costItemNameDescMap.get(costItemName);
        String ret = supplier == null ? null : supplier.get();
        // A null from the map or the bundle falls back to prefix handling. For function_save,
        // substring(9) drops the 9-character function_ and yields [function_save] plus the
        // AuditDesc_17 text plus save.
        if (ret == null) {
            if (costItemName.startsWith("function_")) {
                ret = Resources.getString(BOS_APM, "AuditDesc_17") + costItemName.substring(9);
            } else if (costItemName.startsWith("operation_")) {
                ret = Resources.getString(BOS_APM, "AuditDesc_18") + costItemName.substring(10);
            } else {
                // Unrecognised names are returned without brackets.
                return costItemName;
            }
        }

        return "[" + costItemName + "]" + ret;
    }
}
