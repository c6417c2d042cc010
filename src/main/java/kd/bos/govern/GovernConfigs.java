package kd.bos.govern;

public class GovernConfigs {

    /**
     * The setting gov.report.batch.size, 100 when unset.
     */
    public static int getReportBatchSize() {
        return Integer.getInteger("gov.report.batch.size", 100);
    }

    /**
     * The setting gov.topology.enable, off when unset.
     */
    public static boolean getTopologyEnable() {
        return Boolean.getBoolean("gov.topology.enable");
    }
}
