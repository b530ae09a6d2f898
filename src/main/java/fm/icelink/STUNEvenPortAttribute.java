/*
 * Encodes the flag as a single byte whose top bit is the R bit: 0x80 to reserve, 0 otherwise, with
 * padding added by the message.
 */
package fm.icelink;

/**
 * EVEN-PORT (0x0018): asks for an even relayed port; the R bit also reserves the next port.
 */
class STUNEvenPortAttribute extends STUNAttribute {
    private boolean _reserve;

    STUNEvenPortAttribute(boolean reserve) {
        _reserve = reserve;
    }

    byte[] getValueBytes() {
        return new byte[] { (byte)(_reserve ? 0x80 : 0) };
    }
}
