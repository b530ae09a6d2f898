/*
 * Lists this machine's IPv4 or IPv6 interface addresses, each paired with its mask and a fixed
 * speed, and classifies an address string by family. getLocalAddresses walks every interface from
 * NetworkInterface, skips those that are down or loopback, and keeps only addresses of the
 * requested family.
 */
package fm.icelink;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The addresses of this machine's network interfaces.
 */
class LocalNetwork {
    // Java cannot read an adapter's link speed, so every adapter reports the same 100 Mbit/s.
    private static final long _adapterSpeed = 100000000L;

    /**
     * An address with a colon is IPv6; anything else, null included, counts as IPv4, so a host
     * name would also come out as IPv4.
     */
    public static AddressType getAddressType(String ipAddress) {
        return (ipAddress != null && ipAddress.contains(":")) ? AddressType.IPv6 : AddressType.IPv4;
    }

    /**
     * The addresses of the given family on every interface that is up, loopback left out (and
     * link-local IPv6 too). The mask is dotted for IPv4 and the prefix length for IPv6.
     */
    public static ICELocalAddress[] getLocalAddresses(AddressType addressType) throws SocketException {
        ArrayList<ICELocalAddress> addresses = new ArrayList<ICELocalAddress>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                continue;
            }
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                InetAddress address = interfaceAddress.getAddress();
                int prefix = interfaceAddress.getNetworkPrefixLength();
                if (addressType == AddressType.IPv4 && address instanceof Inet4Address) {
                    long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
                    addresses.add(new ICELocalAddress(address.getHostAddress(), ((mask >> 24) & 255) + "." + ((mask >> 16) & 255) + "." + ((mask >> 8) & 255) + "." + (mask & 255), _adapterSpeed));
                } else if (addressType == AddressType.IPv6 && address instanceof Inet6Address && !address.isLinkLocalAddress()) {
                    // drop the "%scope" suffix Java appends
                    String ipAddress = address.getHostAddress();
                    int scope = ipAddress.indexOf('%');
                    // IPv6 puts the prefix length as text, such as "64", in the mask slot.
                    addresses.add(new ICELocalAddress(scope < 0 ? ipAddress : ipAddress.substring(0, scope), Integer.toString(prefix), _adapterSpeed));
                }
            }
        }
        // Returns an empty array when nothing matches.
        return addresses.toArray(new ICELocalAddress[0]);
    }
}
