/*
 * XOR-RELAYED-ADDRESS attribute, the TURN relay's address; its encoding uses the message's
 * transaction ID.
 */
package fm.icelink;

/**
 * XOR-RELAYED-ADDRESS (0x0016), the address a TURN server relays on.
 */
class STUNXorRelayedAddressAttribute extends STUNAddressAttribute {
    STUNXorRelayedAddressAttribute(String ipAddress, int port, byte[] transactionId) {
        super(ipAddress, port, transactionId);
    }
}
