/*
 * Describes one local interface address and decides whether another address is on the same IPv4
 * subnet by masking both addresses octet by octet.
 */
package fm.icelink;

/**
 * An address of a local network interface, with its subnet mask and adapter speed.
 */
class ICELocalAddress {
    private String _ipAddress;

    public String getIPAddress() {
        return _ipAddress;
    }

    // dotted for IPv4, the prefix length for IPv6
    private String _mask;

    private long _adapterSpeed;

    public long getAdapterSpeed() {
        return _adapterSpeed;
    }

    public ICELocalAddress(String ipAddress, String mask, long adapterSpeed) {
        _ipAddress = ipAddress;
        _mask = mask;
        _adapterSpeed = adapterSpeed;
    }

    /**
     * True when ipAddress is on this address's subnet. Only IPv4 addresses are compared; any
     * other value gives false.
     */
    public boolean isLocalAddress(String ipAddress) {
        // All three strings must parse as dotted quads, so an IPv6 address, a prefix-length mask
        // or null gives false.
        int[] local = parseIPv4(_ipAddress);
        int[] other = parseIPv4(ipAddress);
        int[] mask = parseIPv4(_mask);
        if (local == null || other == null || mask == null) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            // Example: octets 10 and 77 differ under a mask octet of 255, so the test fails; under
            // a mask octet of 0 both become 0, and that octet is ignored.
            if ((local[i] & mask[i]) != (other[i] & mask[i])) {
                return false;
            }
        }
        return true;
    }

    private static int[] parseIPv4(String ipAddress) {
        // Accepts exactly four dot-separated groups of one to three digits; anything else,
        // including null, yields null.
        if (ipAddress == null || !ipAddress.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            return null;
        }
        String[] parts = ipAddress.split("\\.");
        int[] bytes = new int[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    @Override
    public String toString() {
        return _ipAddress;
    }
}
