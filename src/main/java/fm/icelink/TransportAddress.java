package fm.icelink;

/**
 * An IP address and port. Two addresses are equal when both match.
 */
class TransportAddress {
    private String _ipAddress;

    public String getIPAddress() {
        return _ipAddress;
    }

    private int _port;

    public int getPort() {
        return _port;
    }

    public TransportAddress(String ipAddress, int port) {
        _ipAddress = ipAddress;
        _port = port;
    }

    /**
     * True for the unspecified address, 0.0.0.0 or :: (in any spelling).
     */
    public static boolean isAny(String ipAddress) {
        // Accepts any non-empty string made only of '0', '.' and ':' characters.
        return ipAddress != null && ipAddress.matches("[0.:]+");
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TransportAddress)) {
            return false;
        }
        TransportAddress address = (TransportAddress)obj;
        return _port == address._port && (_ipAddress == null ? address._ipAddress == null : _ipAddress.equals(address._ipAddress));
    }

    @Override
    public int hashCode() {
        // Matches equals: a null address hashes as 0, so its hash is just the port.
        return (_ipAddress == null ? 0 : _ipAddress.hashCode()) * 31 + _port;
    }

    @Override
    public String toString() {
        // The address type decides the bracketing, which keeps the port's colon apart from an IPv6
        // address's colons.
        return LocalNetwork.getAddressType(_ipAddress) == AddressType.IPv6 ? "[" + _ipAddress + "]:" + _port : _ipAddress + ":" + _port;
    }
}
