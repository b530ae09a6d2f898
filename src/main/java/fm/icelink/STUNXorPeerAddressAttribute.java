/*
 * XOR-PEER-ADDRESS attribute, naming a TURN peer; encoding uses the message's transaction ID.
 */
package fm.icelink;

/**
 * XOR-PEER-ADDRESS (0x0012), the peer of a TURN relay.
 */
class STUNXorPeerAddressAttribute extends STUNAddressAttribute {
    STUNXorPeerAddressAttribute(String ipAddress, int port, byte[] transactionId) {
        super(ipAddress, port, transactionId);
    }
}
