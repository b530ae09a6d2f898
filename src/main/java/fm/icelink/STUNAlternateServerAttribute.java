/*
 * Passes a null transaction ID, so its address is written and read without the XOR mask.
 */
package fm.icelink;

/**
 * ALTERNATE-SERVER (0x8023), the server a 300 Try Alternate points at.
 */
class STUNAlternateServerAttribute extends STUNAddressAttribute {
    STUNAlternateServerAttribute(String ipAddress, int port) {
        super(ipAddress, port, null);
    }
}
