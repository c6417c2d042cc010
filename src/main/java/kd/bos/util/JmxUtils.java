package kd.bos.util;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

public class JmxUtils {

    /**
     * Reads an attribute from the platform MBean server; null when the MBean or the attribute is
     * absent.
     */
    public static Object getAtt(String objectName, String attribute) {
        try {
            return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(objectName), attribute);
        } catch (Exception e) {
            return null;
        }
    }
}
