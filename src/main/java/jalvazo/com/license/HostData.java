/*
 * Collects the host name, a hardware code and the user name once, on the first getInstance() call,
 * and keeps them for the life of the program. The lazy getter is synchronized, so concurrent first
 * calls build only one instance.
 */
package jalvazo.com.license;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The name, hardware code and user of this host.
 */
public final class HostData {

    private static HostData instance = null;

    public static synchronized HostData getInstance() {
        if (instance == null) {
            instance = new HostData();
        }
        return instance;
    }

    private final String name;

    private final String code;

    private final String user;

    private HostData() {
        this.name = readName();
        this.code = readCode();
        this.user = System.getProperty("user.name");
    }

    /**
     * The host name; null when unknown.
     */
    public String getName() {
        return this.name;
    }

    /**
     * The hardware address of the first non-loopback network interface, as 12 lowercase hex
     * digits; null when there is none.
     */
    public String getCode() {
        return this.code;
    }

    public String getUser() {
        return this.user;
    }

    private static String readName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // When the local host cannot be resolved, the HOSTNAME environment variable is tried,
            // then COMPUTERNAME; if both are missing the name is null.
            String name = System.getenv("HOSTNAME");
            return name != null ? name : System.getenv("COMPUTERNAME");
        }
    }

    private static String readCode() {
        try {
            for (NetworkInterface netIF : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = netIF.isLoopback() ? null : netIF.getHardwareAddress();
                // Only 6-byte addresses count, so interfaces without one, or with a longer one,
                // are skipped in enumeration order.
                if (address != null && address.length == 6) {
                    StringBuilder builder = new StringBuilder();
                    for (byte b : address) {
                        // %02x prints a byte's unsigned value as two digits, e.g. -1 becomes "ff"
                        // and 10 becomes "0a".
                        builder.append(String.format("%02x", b));
                    }
                    return builder.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
