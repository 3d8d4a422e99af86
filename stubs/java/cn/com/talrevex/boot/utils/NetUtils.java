// Stand-in for the company boot library's NetUtils (not served by any registry).
package cn.com.talrevex.boot.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetUtils {

    private NetUtils() {
    }

    /**
     * This machine's address, or the loopback address when the host name does not resolve.
     */
    public static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
