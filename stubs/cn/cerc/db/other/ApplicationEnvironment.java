// Stand-in for the framework's host information (cn.cerc.db.other.ApplicationEnvironment).
package cn.cerc.db.other;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ApplicationEnvironment {

    public static String hostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static String hostIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
