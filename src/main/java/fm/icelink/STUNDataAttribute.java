/*
 * Wraps a payload array and returns it unchanged as the value, without copying, and a null array
 * leaves the attribute out.
 */
package fm.icelink;

/**
 * DATA (0x0013): the payload of a TURN Send or Data indication.
 */
class STUNDataAttribute extends STUNAttribute {
    private byte[] _data;

    STUNDataAttribute(byte[] data) {
        _data = data;
    }

    public byte[] getData() {
        return _data;
    }

    byte[] getValueBytes() {
        return _data;
    }
}
