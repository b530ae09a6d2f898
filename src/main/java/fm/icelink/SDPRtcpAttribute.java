/*
 * Holds an rtcp attribute's port and optional address. It prints "9" alone, or "9 IN IP4 addr"
 * when SDPAttribute.parse found a fourth field.
 */
package fm.icelink;

/**
 * "rtcp:port IN IP4 address" (RFC 3605); the address part is left out when there is none.
 */
class SDPRtcpAttribute extends SDPAttribute {
    private int _port;
    private String _address;

    public SDPRtcpAttribute(int port, String address) {
        super("rtcp");
        _port = port;
        _address = address;
    }

    protected String getValue() {
        return (_address == null) ? String.valueOf(_port) : _port + " IN IP4 " + _address;
    }
}
