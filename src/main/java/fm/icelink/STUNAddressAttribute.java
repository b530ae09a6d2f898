/*
 * Encodes and decodes the value of the address attributes, either plain or XOR-masked depending on
 * whether a transaction ID was given at construction. getValueBytes builds the plain layout and
 * read parses one. Both pass through xor, which is its own inverse, so one routine masks on write
 * and unmasks on read.
 */
package fm.icelink;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base of the address attributes: reserved byte, family (1 = IPv4, 2 = IPv6), port, address. With
 * a transaction ID the port is xored with the top of the magic cookie and the address with the
 * magic cookie followed by the transaction ID (the XOR-*-ADDRESS attributes).
 */
abstract class STUNAddressAttribute extends STUNAttribute {
    private String _ipAddress;
    private int _port;
    private byte[] _transactionId;

    STUNAddressAttribute(String ipAddress, int port, byte[] transactionId) {
        _ipAddress = ipAddress;
        _port = port;
        _transactionId = transactionId;
    }

    public String getIPAddress() {
        return _ipAddress;
    }

    public void setIPAddress(String value) {
        _ipAddress = value;
    }

    public int getPort() {
        return _port;
    }

    byte[] getValueBytes() throws Exception {
        // getByName accepts a literal IPv4 or IPv6 address, and a host name would be resolved. A
        // 4-byte result gets family 1, and anything else gets family 2.
        byte[] address = InetAddress.getByName(_ipAddress).getAddress();
        // (short)_port keeps only the low 16 bits, so only ports 0 to 65535 round-trip.
        return xor(ByteBuffer.allocate(4 + address.length).put((byte)0).put((byte)(address.length == 4 ? 1 : 2))
                .putShort((short)_port).put(address).array());
    }

    /**
     * Decodes a received value into this attribute.
     */
    STUNAddressAttribute read(byte[] value) throws Exception {
        // Clones first so that the caller's buffer is not unmasked in place.
        value = xor(value.clone());
        _port = ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
        // Family 1 takes bytes 4 to 7 as an IPv4 address, and any other family takes bytes 4 to 19
        // as IPv6.
        _ipAddress = InetAddress.getByAddress(Arrays.copyOfRange(value, 4, value[1] == 1 ? 8 : 20)).getHostAddress();
        return this;
    }

    private byte[] xor(byte[] value) {
        if (_transactionId != null) {
            // The mask is the 4-byte cookie followed by the transaction ID, and a 12-byte ID fills
            // all 16 bytes.
            byte[] mask = ByteBuffer.allocate(16).putInt(STUNMessage.MAGIC_COOKIE).put(_transactionId).array();
            for (int i = 2; i < value.length; i++) {
                // Bytes 0 and 1 are never masked, and bytes 2 and 3 use mask bytes 0 and 1, the
                // top of the cookie. Address byte i uses mask byte i - 4, so IPv4 is xored with
                // the whole cookie and IPv6 with the cookie plus the ID.
                value[i] ^= mask[i < 4 ? i - 2 : i - 4];
            }
        }
        return value;
    }
}
