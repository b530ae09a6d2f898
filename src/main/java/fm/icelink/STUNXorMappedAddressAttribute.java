/*
 * XOR-MAPPED-ADDRESS attribute; its address encoding uses the message's transaction ID, passed to
 * the base class.
 */
package fm.icelink;

/**
 * XOR-MAPPED-ADDRESS (0x0020).
 */
class STUNXorMappedAddressAttribute extends STUNAddressAttribute {
    STUNXorMappedAddressAttribute(String ipAddress, int port, byte[] transactionId) {
        super(ipAddress, port, transactionId);
    }
}
