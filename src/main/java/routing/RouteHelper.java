/*
 * hostPrefix makes a prefix covering one address, and excludeRoute leaves such a prefix out of the
 * tunnel.
 */
package routing;

import android.net.IpPrefix;
import android.net.VpnService;

import java.net.Inet4Address;
import java.net.InetAddress;

public abstract class RouteHelper {
    // Keeps the prefix out of the VPN (API 33 and up).
    public static void excludeRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.excludeRoute(prefix);
    }

    // The address alone: /32 for IPv4, /128 for IPv6.
    public static IpPrefix hostPrefix(InetAddress address) {
        // Any address that is not IPv4 gets 128 bits.
        return new IpPrefix(address, address instanceof Inet4Address ? 32 : 128);
    }
}
