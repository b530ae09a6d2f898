/*
 * Encodes and decodes STUN messages. parseBytes checks the 20-byte header, picks a subclass from
 * the method and class, then walks the attributes, checking FINGERPRINT against a CRC-32 of the
 * preceding bytes and handing each value to parseAttribute, which keeps the received bytes
 * MESSAGE-INTEGRITY covers so they can be checked later. getBytes writes the other attributes in
 * map order, then signs and appends MESSAGE-INTEGRITY and appends FINGERPRINT; each is computed
 * over a header that frame builds with a length already counting the attribute being added. The
 * typed getters and setters share one map keyed by attribute type, so each type appears at most
 * once per message.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * A STUN message (RFC 5389) with the TURN (RFC 5766) and ICE (RFC 8445) attributes the agent uses.
 * Attributes keep their insertion order, except that MESSAGE-INTEGRITY and FINGERPRINT are always
 * written last.
 */
class STUNMessage {
    /**
     * Written at bytes 4 to 7 of every header; parseBytes rejects any buffer that lacks it there.
     */
    static final int MAGIC_COOKIE = 0x2112A442;
    private static final int FINGERPRINT_XOR = 0x5354554E;
    /**
     * Attribute type codes, used both as the keys of _attributes and as the type written on the
     * wire.
     */
    private static final int MAPPED_ADDRESS = 0x0001, USERNAME = 0x0006, MESSAGE_INTEGRITY = 0x0008, ERROR_CODE = 0x0009,
            LIFETIME = 0x000D, XOR_PEER_ADDRESS = 0x0012, DATA = 0x0013, REALM = 0x0014, NONCE = 0x0015,
            XOR_RELAYED_ADDRESS = 0x0016, EVEN_PORT = 0x0018, REQUESTED_TRANSPORT = 0x0019, XOR_MAPPED_ADDRESS = 0x0020,
            PRIORITY = 0x0024, USE_CANDIDATE = 0x0025, ALTERNATE_SERVER = 0x8023, FINGERPRINT = 0x8028,
            ICE_CONTROLLED = 0x8029, ICE_CONTROLLING = 0x802A;
    /**
     * Shared by all messages; draws the 12-byte transaction IDs of new outgoing messages.
     */
    private static final SecureRandom _random = new SecureRandom();

    private int _method;
    private STUNMessageType _messageType;
    /**
     * Always 12 bytes: drawn at random, or copied from bytes 8 to 20 of a received header.
     */
    private byte[] _transactionId;
    /**
     * Keyed by attribute type, so setting a type again replaces its value; LinkedHashMap keeps the
     * first insertion position on replacement, so write order follows the first set.
     */
    private LinkedHashMap<Integer, STUNAttribute> _attributes = new LinkedHashMap<Integer, STUNAttribute>();

    /**
     * A null transaction ID draws a new random one.
     */
    STUNMessage(int method, STUNMessageType messageType, byte[] transactionId) {
        _method = method;
        _messageType = messageType;
        // Only outgoing messages pass null; parseBytes overwrites the field with the received ID
        // afterwards.
        if (transactionId == null) {
            transactionId = new byte[12];
            _random.nextBytes(transactionId);
        }
        _transactionId = transactionId;
    }

    public byte[] getTransactionId() {
        return _transactionId;
    }

    public STUNMessageType getMessageType() {
        return _messageType;
    }

    /**
     * Returns null for anything that is not a well-formed STUN message (RTP, RTCP and DTLS share
     * the port): the first two bits must be 0, the magic cookie present, the length a multiple of
     * 4 that matches the buffer, and a FINGERPRINT, when present, correct. Binding requests come
     * back as STUNBindingRequest, binding responses (success or error) as STUNBindingResponse and
     * Data indications as STUNDataIndication. Unknown attributes are skipped.
     */
    public static STUNMessage parseBytes(byte[] buffer) {
        try {
            ByteBuffer b = ByteBuffer.wrap(buffer);
            // The header's length field counts attribute bytes only, so a 28-byte buffer must
            // declare 8; declaring 8 in a 32-byte buffer, or 6 in a 26-byte one, yields null.
            if (buffer.length < 20 || (buffer[0] & 0xC0) != 0 || b.getInt(4) != MAGIC_COOKIE
                    || (b.getShort(2) & 0xFFFF) % 4 != 0 || (b.getShort(2) & 0xFFFF) + 20 != buffer.length) {
                return null;
            }
            int type = b.getShort(0) & 0xFFFF;
            // The 12 method bits are split around the two class bits (bits 4 and 8); e.g. type
            // 0x0101 gives 1 | 0 | 0 = method 1.
            int method = (type & 0x000F) | ((type >> 1) & 0x0070) | ((type >> 2) & 0x0F80);
            // Class bit 4 becomes ordinal bit 0 and bit 8 ordinal bit 1: 0x0101 gives 2
            // (SuccessResponse), 0x0017 gives 1 (Indication).
            STUNMessageType messageType = STUNMessageType.values()[((type >> 4) & 1) | ((type >> 7) & 2)];
            byte[] transactionId = Arrays.copyOfRange(buffer, 8, 20);

            STUNMessage message;
            // Method 1 is Binding and method 7 is Data; any other pair becomes a plain
            // STUNMessage.
            if (method == 1 && messageType == STUNMessageType.Request) {
                message = new STUNBindingRequest();
            } else if (method == 1 && messageType != STUNMessageType.Indication) {
                message = new STUNBindingResponse(transactionId, messageType == STUNMessageType.SuccessResponse);
            } else if (method == 7 && messageType == STUNMessageType.Indication) {
                message = new STUNDataIndication();
            } else {
                message = new STUNMessage(method, messageType, null);
            }
            // Every branch gets the received ID, including those whose constructors drew a random
            // one, so responses match their requests and XOR addresses decode with the right ID.
            message._transactionId = transactionId;

            // offset starts at 20 and advances in steps of 4, and the length is a multiple of 4,
            // so while offset < length the 4-byte attribute header always fits.
            for (int offset = 20; offset < buffer.length; ) {
                int attributeType = b.getShort(offset) & 0xFFFF;
                int length = b.getShort(offset + 2) & 0xFFFF;
                // A value that runs past the end rejects the whole message rather than just the
                // attribute.
                if (offset + 4 + length > buffer.length) {
                    return null;
                }
                byte[] value = Arrays.copyOfRange(buffer, offset + 4, offset + 4 + length);
                // The CRC covers every received byte before this attribute, header included; the
                // stored value is xored back before comparing, and a mismatch rejects the message.
                if (attributeType == FINGERPRINT && (int)crc32(buffer, offset) != (ByteBuffer.wrap(value).getInt() ^ FINGERPRINT_XOR)) {
                    return null;
                }
                // parseAttribute returns null for unknown types, so those are skipped while their
                // bytes are still stepped over.
                STUNAttribute attribute = parseAttribute(attributeType, value, buffer, offset, transactionId);
                if (attribute != null) {
                    // A repeated attribute type overwrites the earlier value but keeps the earlier
                    // position in the map.
                    message._attributes.put(attributeType, attribute);
                }
                // Values are padded to 4 bytes: a 5-byte value advances offset by 4 + 8 = 12.
                offset += 4 + ((length + 3) & ~3);
            }
            return message;
        } catch (Exception e) {
            return null;
        }
    }

    private static STUNAttribute parseAttribute(int type, byte[] value, byte[] buffer, int offset, byte[] transactionId) throws Exception {
        // Reads fixed-width big-endian fields; a value shorter than the field throws, which
        // parseBytes turns into null.
        ByteBuffer v = ByteBuffer.wrap(value);
        switch (type) {
            case USERNAME: return new STUNUsernameAttribute(new String(value, StandardCharsets.UTF_8));
            case REALM: return new STUNRealmAttribute(new String(value, StandardCharsets.UTF_8));
            case NONCE: return new STUNNonceAttribute(new String(value, StandardCharsets.UTF_8));
            case MESSAGE_INTEGRITY:
                // The HMAC covers the received bytes before this attribute, with the header length
                // counting up to the end of MESSAGE-INTEGRITY.
                byte[] signed = Arrays.copyOf(buffer, offset);
                // Example: MESSAGE-INTEGRITY at offset 60 means 40 bytes of attributes before it,
                // so the rewritten length is 40 + 24 = 64, the value the sender signed with.
                ByteBuffer.wrap(signed).putShort(2, (short)(offset - 20 + 24));
                return new STUNMessageIntegrityAttribute(value, signed);
            case FINGERPRINT: return new STUNFingerprintAttribute();
            // Masked to an unsigned 32-bit value, so 0xFFFFFFFF reads as 4294967295, not -1.
            case PRIORITY: return new STUNPriorityAttribute(v.getInt() & 0xFFFFFFFFL);
            case USE_CANDIDATE: return new STUNUseCandidateAttribute();
            case ICE_CONTROLLING: return new STUNIceControllingAttribute(v.getLong());
            case ICE_CONTROLLED: return new STUNIceControlledAttribute(v.getLong());
            case MAPPED_ADDRESS: return new STUNMappedAddressAttribute(null, 0).read(value);
            case ALTERNATE_SERVER: return new STUNAlternateServerAttribute(null, 0).read(value);
            // The XOR address attributes receive the message's transaction ID so that read can
            // undo the XOR.
            case XOR_MAPPED_ADDRESS: return new STUNXorMappedAddressAttribute(null, 0, transactionId).read(value);
            case XOR_PEER_ADDRESS: return new STUNXorPeerAddressAttribute(null, 0, transactionId).read(value);
            case XOR_RELAYED_ADDRESS: return new STUNXorRelayedAddressAttribute(null, 0, transactionId).read(value);
            case DATA: return new STUNDataAttribute(value);
            case LIFETIME: return new STUNLifetimeAttribute(v.getInt());
            case REQUESTED_TRANSPORT: return new STUNRequestedTransportAttribute();
            // Only the top bit of the first value byte is read.
            case EVEN_PORT: return new STUNEvenPortAttribute((value[0] & 0x80) != 0);
            // The hundreds digit sits in the low 3 bits of byte 2 and the rest in byte 3: bytes
            // 0x04, 0x01 give 401; the UTF-8 reason text starts at byte 4.
            case ERROR_CODE: return new STUNErrorCodeAttribute((value[2] & 0x07) * 100 + (value[3] & 0xFF),
                    new String(value, 4, value.length - 4, StandardCharsets.UTF_8));
            default: return null;
        }
    }

    /**
     * Serialises the message. MESSAGE-INTEGRITY is the HMAC-SHA1 of everything before it with the
     * header length counting up to its end; FINGERPRINT is the CRC-32 of everything before it,
     * xored with 0x5354554E.
     */
    public byte[] getBytes() throws Exception {
        // Holds attribute bytes only; frame prepends the header each time one is needed.
        ByteArrayOutputStream attributes = new ByteArrayOutputStream();
        for (Map.Entry<Integer, STUNAttribute> entry : _attributes.entrySet()) {
            byte[] value = entry.getValue().getValueBytes();
            // MESSAGE-INTEGRITY and FINGERPRINT are held back so they are always written last,
            // whatever their map order; a null value (such as an empty text attribute) leaves the
            // attribute out.
            if (entry.getKey() != MESSAGE_INTEGRITY && entry.getKey() != FINGERPRINT && value != null) {
                writeAttribute(attributes, entry.getKey(), value);
            }
        }
        if (getMessageIntegrity() != null) {
            // The HMAC must be computed before FINGERPRINT is added, because the CRC covers it; 24
            // counts its 4-byte header plus the 20-byte HMAC-SHA1.
            writeAttribute(attributes, MESSAGE_INTEGRITY, getMessageIntegrity().sign(frame(attributes, 24)));
        }
        if (getFingerprint() != null) {
            // 8 counts the FINGERPRINT header plus its 4-byte CRC, so the covered header already
            // shows the final length.
            byte[] framed = frame(attributes, 8);
            writeAttribute(attributes, FINGERPRINT, ByteBuffer.allocate(4).putInt((int)crc32(framed, framed.length) ^ FINGERPRINT_XOR).array());
        }
        // Extra is 0 here since every attribute is now in the buffer.
        return frame(attributes, 0);
    }

    /**
     * Header plus the attributes so far, with the length field counting extra bytes still to come.
     */
    private byte[] frame(ByteArrayOutputStream attributes, int extra) {
        // Inverse of the split in parseBytes: method 7 with class Indication (ordinal 1) gives 7 |
        // 0x10 = 0x0017.
        int type = (_method & 0x000F) | ((_method & 0x0070) << 1) | ((_method & 0x0F80) << 2)
                | ((_messageType.ordinal() & 1) << 4) | ((_messageType.ordinal() & 2) << 7);
        return ByteBuffer.allocate(20 + attributes.size()).putShort((short)type).putShort((short)(attributes.size() + extra))
                .putInt(MAGIC_COOKIE).put(_transactionId).put(attributes.toByteArray()).array();
    }

    private static void writeAttribute(ByteArrayOutputStream out, int type, byte[] value) {
        out.writeBytes(ByteBuffer.allocate(4).putShort((short)type).putShort((short)value.length).array());
        out.writeBytes(value);
        // Pads with zeros to a 4-byte boundary: a 5-byte value gets 3 zeros, an 8-byte value none.
        out.writeBytes(new byte[(4 - value.length % 4) % 4]);
    }

    /**
     * CRC-32 of the first length bytes of buffer.
     */
    private static long crc32(byte[] buffer, int length) {
        CRC32 crc = new CRC32();
        crc.update(buffer, 0, length);
        return crc.getValue();
    }

    @SuppressWarnings("unchecked")
    private <T extends STUNAttribute> T get(int type) {
        return (T)_attributes.get(type);
    }

    /**
     * Getters return null when the attribute is absent; setters add it or replace the existing one
     * of that type.
     */
    public STUNUsernameAttribute getUsername() { return get(USERNAME); }
    public void setUsername(STUNUsernameAttribute value) { _attributes.put(USERNAME, value); }
    public STUNRealmAttribute getRealm() { return get(REALM); }
    public void setRealm(STUNRealmAttribute value) { _attributes.put(REALM, value); }
    public STUNNonceAttribute getNonce() { return get(NONCE); }
    public void setNonce(STUNNonceAttribute value) { _attributes.put(NONCE, value); }
    public STUNMessageIntegrityAttribute getMessageIntegrity() { return get(MESSAGE_INTEGRITY); }
    public void setMessageIntegrity(STUNMessageIntegrityAttribute value) { _attributes.put(MESSAGE_INTEGRITY, value); }
    public STUNFingerprintAttribute getFingerprint() { return get(FINGERPRINT); }
    public void setFingerprint(STUNFingerprintAttribute value) { _attributes.put(FINGERPRINT, value); }
    public STUNPriorityAttribute getPriority() { return get(PRIORITY); }
    public void setPriority(STUNPriorityAttribute value) { _attributes.put(PRIORITY, value); }
    public STUNUseCandidateAttribute getUseCandidate() { return get(USE_CANDIDATE); }
    public void setUseCandidate(STUNUseCandidateAttribute value) { _attributes.put(USE_CANDIDATE, value); }
    public STUNIceControllingAttribute getIceControlling() { return get(ICE_CONTROLLING); }
    public void setIceControlling(STUNIceControllingAttribute value) { _attributes.put(ICE_CONTROLLING, value); }
    public STUNIceControlledAttribute getIceControlled() { return get(ICE_CONTROLLED); }
    public void setIceControlled(STUNIceControlledAttribute value) { _attributes.put(ICE_CONTROLLED, value); }
    public STUNMappedAddressAttribute getMappedAddress() { return get(MAPPED_ADDRESS); }
    public void setMappedAddress(STUNMappedAddressAttribute value) { _attributes.put(MAPPED_ADDRESS, value); }
    public STUNXorMappedAddressAttribute getXorMappedAddress() { return get(XOR_MAPPED_ADDRESS); }
    public void setXorMappedAddress(STUNXorMappedAddressAttribute value) { _attributes.put(XOR_MAPPED_ADDRESS, value); }
    public STUNXorPeerAddressAttribute getXorPeerAddress() { return get(XOR_PEER_ADDRESS); }
    public void setXorPeerAddress(STUNXorPeerAddressAttribute value) { _attributes.put(XOR_PEER_ADDRESS, value); }
    public STUNXorRelayedAddressAttribute getXorRelayedAddress() { return get(XOR_RELAYED_ADDRESS); }
    public void setXorRelayedAddress(STUNXorRelayedAddressAttribute value) { _attributes.put(XOR_RELAYED_ADDRESS, value); }
    public STUNDataAttribute getData() { return get(DATA); }
    public void setData(STUNDataAttribute value) { _attributes.put(DATA, value); }
    public STUNLifetimeAttribute getLifetime() { return get(LIFETIME); }
    public void setLifetime(STUNLifetimeAttribute value) { _attributes.put(LIFETIME, value); }
    public STUNRequestedTransportAttribute getRequestedTransport() { return get(REQUESTED_TRANSPORT); }
    public void setRequestedTransport(STUNRequestedTransportAttribute value) { _attributes.put(REQUESTED_TRANSPORT, value); }
    public STUNEvenPortAttribute getEvenPort() { return get(EVEN_PORT); }
    public void setEvenPort(STUNEvenPortAttribute value) { _attributes.put(EVEN_PORT, value); }
    public STUNErrorCodeAttribute getErrorCode() { return get(ERROR_CODE); }
    public void setErrorCode(STUNErrorCodeAttribute value) { _attributes.put(ERROR_CODE, value); }
    public STUNAlternateServerAttribute getAlternateServer() { return get(ALTERNATE_SERVER); }
    public void setAlternateServer(STUNAlternateServerAttribute value) { _attributes.put(ALTERNATE_SERVER, value); }
}
