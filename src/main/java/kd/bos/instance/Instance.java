package kd.bos.instance;

/**
 * This instance's names, from the settings clusterName, appName and instanceId.
 */
public class Instance {

    public static String getClusterName() {
        return System.getProperty("clusterName");
    }

    public static String getAppName() {
        return System.getProperty("appName");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId");
    }
}
