/*
 * REQUESTED-TRANSPORT value: protocol 17 in the first byte, then three zero bytes.
 */
package fm.icelink;

/**
 * REQUESTED-TRANSPORT (0x0019): always UDP (protocol 17).
 */
class STUNRequestedTransportAttribute extends STUNAttribute {
    byte[] getValueBytes() {
        return new byte[] { 17, 0, 0, 0 };
    }
}
