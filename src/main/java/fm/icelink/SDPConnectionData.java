/*
 * Holds the address of a "c=" line. parse takes the third whitespace-separated field, and toString
 * always writes the address back after "IN IP4".
 */
package fm.icelink;

/**
 * The "c=" line: "IN IP4 address".
 */
class SDPConnectionData {
    private String _address;

    public SDPConnectionData(String address) {
        _address = address;
    }

    /** Parses the text after "c=". */
    static SDPConnectionData parse(String value) {
        return new SDPConnectionData(value.split("\\s+")[2]);
    }

    @Override
    public String toString() {
        return "IN IP4 " + _address;
    }
}
