/*
 * MAPPED-ADDRESS attribute: a plain address, not XORed, so no transaction ID goes to the base
 * class.
 */
package fm.icelink;

/**
 * MAPPED-ADDRESS (0x0001).
 */
class STUNMappedAddressAttribute extends STUNAddressAttribute {
    STUNMappedAddressAttribute(String ipAddress, int port) {
        super(ipAddress, port, null);
    }
}
