package kd.bos.util;

import java.net.InetAddress;

public class NetAddressUtils {

    /**
     * This host's address; the loopback address when the host name cannot be resolved.
     */
    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
