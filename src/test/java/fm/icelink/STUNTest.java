/*
 * Tests the STUN and TURN message codec at byte level. Known sample datagrams are parsed, and
 * their integrity, fingerprint and XOR-mapped addresses are checked with a short-term key.
 * Requests and an indication built with the same classes the agent uses are serialised and parsed
 * back, then compared attribute by attribute through describe. Error responses must become their
 * exception types, and datagrams that are not STUN must parse to null; errorResponse and describe
 * put messages through getBytes and parseBytes and flatten them into comparable text.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.BitAssistant;
import java.util.Arrays;
import org.junit.Test;

public class STUNTest
{
    /**
     * Hex pieces shared by the samples: ID is the 16 bytes that follow type and length in each
     * header, ending with the 12-byte transaction id; SOFTWARE is common to both responses.
     */
    private static final String ID = "2112a442b7e7a701bc34d686fa87dfae", SOFTWARE = "8022000b7465737420766563746f7220";
    /**
     * One short-term key from the samples' password; it validates the request and both responses.
     */
    private static final byte[] KEY = STUN.createShortTermKey("VOkJxbRl1RmTxUk/WvJxBt");

    // RFC 5769 samples: parse, integrity, fingerprint and XOR-MAPPED-ADDRESS.
    @Test
    public void rfc5769Samples() throws Exception
    {
        byte[] request = BitAssistant.getHexBytes("00010058" + ID + "802200105354554e207465737420636c69656e74002400046e0001ff"
                + "80290008932ff9b151263b36000600096576746a3a68367659202020000800149aeaa70cbfd8cb56781ef2b5b2d3f249c1b571a280280004e57a3bcf");
        STUNMessage m = STUNMessage.parseBytes(request);
        assertTrue(m instanceof STUNBindingRequest);
        // Bytes 8 to 20 of the datagram are the transaction id, after 2 bytes of type, 2 of length
        // and 4 more header bytes.
        assertArrayEquals(Arrays.copyOfRange(request, 8, 20), m.getTransactionId());
        assertEquals("evtj:h6vY", m.getUsername().getValue());
        assertEquals(0x6e0001ffL, m.getPriority().getPriority());
        assertNotNull(m.getIceControlled());
        assertTrue(m.getMessageIntegrity().isValid(KEY));
        // A key from another password must fail, so isValid compares the MAC itself rather than
        // only checking that one is present.
        assertFalse(m.getMessageIntegrity().isValid(STUN.createShortTermKey("wrong")));
        // Flipping one bit after the 20-byte header makes parseBytes return null instead of
        // throwing, so a corrupted datagram is simply dropped.
        request[30] ^= 1;
        assertNull(STUNMessage.parseBytes(request));

        String[] responses = { "0101003c" + ID + SOFTWARE + "002000080001a147e112a643000800142b91f599fd9e90c38c7489f92af9ba53f06be7d780280004c07d4c96",
                "01010048" + ID + SOFTWARE + "002000140002a1470113a9faa5d3f179bc25f4b5bed2b9d900080014a382954e4be67bf11784c97c8292c275bfe3ed4180280004c8fb0b4c" };
        String[] addresses = { "192.0.2.1", "2001:db8:1234:5678:11:2233:4455:6677" };
        // One IPv4 and one IPv6 response; both map to port 32853, and the IPv6 address comes back
        // in lowercase with leading zeros dropped from each group.
        for (int i = 0; i < 2; i++)
        {
            m = STUNMessage.parseBytes(BitAssistant.getHexBytes(responses[i]));
            assertTrue(m instanceof STUNBindingResponse);
            assertEquals(STUNMessageType.SuccessResponse, m.getMessageType());
            assertEquals(addresses[i] + ":32853", m.getXorMappedAddress().getIPAddress() + ":" + m.getXorMappedAddress().getPort());
            // The responses are signed with the same short-term key as the request.
            assertTrue(m.getMessageIntegrity().isValid(KEY));
        }
    }

    // Every request/indication the agent builds survives getBytes -> parseBytes with its integrity.
    @Test
    public void builtMessagesRoundTrip() throws Exception
    {
        ICEMediaStream stream = Recorder.audio(EncryptionMode.Null, false);
        // The recorder is not kept; the final assertion expects the check to carry
        // ICE-CONTROLLING, matching this Controlling role.
        Recorder.virtual(ICEAgentRole.Controlling, stream);
        // Peer credentials feed the connectivity check: its username is the peer's name, a colon
        // and the stream's own name, and its integrity key comes from the peer password, as
        // asserted at the end.
        stream.setPeerUsername("peer");
        stream.setPeerPassword("peerpass");
        ICEHostCandidate local = new ICEHostCandidate("10.0.0.1", 5000, stream.getComponent());
        // The host candidate refers to itself as its host candidate; the pair below uses it as
        // both the local and the remote side.
        local.setHostCandidate(local);
        STUNMessage check = new ICECandidatePair(local, local, stream.getComponent()).createBindingRequest();
        // One long-term key from user, realm and password signs all three TURN requests and checks
        // them again after parsing.
        byte[] longTerm = STUN.createLongTermKey("user", "realm", "pass");
        STUNMessage allocate = new STUNAllocateRequest(), refresh = new STUNRefreshRequest(), permission = new STUNCreatePermissionRequest();
        allocate.setRequestedTransport(new STUNRequestedTransportAttribute());
        allocate.setEvenPort(new STUNEvenPortAttribute(false));
        refresh.setLifetime(new STUNLifetimeAttribute(600));
        // The transaction id is passed because XOR-ing an IPv6 peer address uses it along with the
        // magic cookie, so the attribute must be built with the id of the message that carries it.
        permission.setXorPeerAddress(new STUNXorPeerAddressAttribute("192.0.2.7", 40000, permission.getTransactionId()));
        for (STUNMessage r : new STUNMessage[] { allocate, refresh, permission })
        {
            r.setUsername(new STUNUsernameAttribute("user"));
            r.setRealm(new STUNRealmAttribute("realm"));
            r.setNonce(new STUNNonceAttribute("nonce"));
            r.setMessageIntegrity(new STUNMessageIntegrityAttribute(longTerm));
        }
        // The send indication gets no integrity, so only entries 1 to 3 of built are checked with
        // the long-term key below.
        STUNMessage send = new STUNSendIndication();
        send.setXorPeerAddress(new STUNXorPeerAddressAttribute("2001:db8:0:0:0:0:0:9", 40001, send.getTransactionId()));
        send.setData(new STUNDataAttribute("media".getBytes()));

        STUNMessage[] built = { check, allocate, refresh, permission, send };
        // Expected message types, one per entry of built; the first two bytes of each serialised
        // message are read as a big-endian number, e.g. bytes 00 16 give 0x0016 for the send
        // indication.
        int[] types = { 0x0001, 0x0003, 0x0004, 0x0008, 0x0016 };
        for (int i = 0; i < built.length; i++)
        {
            byte[] bytes = built[i].getBytes();
            // Masking with 0xFF stops a byte such as 0x80 from sign-extending to a negative int
            // before the shift.
            assertEquals(types[i], ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
            STUNMessage parsed = STUNMessage.parseBytes(bytes);
            // Comparing describe output checks type, transaction id and every listed attribute in
            // one assertion, including that absent attributes stay absent.
            assertEquals(describe(built[i]), describe(parsed));
            if (i > 0 && i < 4)
            {
                assertTrue(parsed.getMessageIntegrity().isValid(longTerm));
            }
        }
        STUNMessage parsedCheck = STUNMessage.parseBytes(check.getBytes());
        assertTrue(parsedCheck instanceof STUNBindingRequest);
        assertEquals("peer:" + stream.getUsername(), parsedCheck.getUsername().getValue());
        // The priority carried by the check must equal calculatePriority for 110, the candidate's
        // local preference and component 1.
        assertEquals(ICECandidate.calculatePriority(110, local.getLocalPreference(), 1), parsedCheck.getPriority().getPriority());
        assertTrue(parsedCheck.getMessageIntegrity().isValid(STUN.createShortTermKey("peerpass")));
        // The last nine describe fields show that the check carries ICE-CONTROLLING and
        // USE-CANDIDATE, no TURN attributes, and both MESSAGE-INTEGRITY and FINGERPRINT.
        assertTrue(describe(parsedCheck).endsWith("true, true, false, false, null, null, null, true, true]"));
    }

    // Error responses map to their exceptions; non-STUN input on the shared port is rejected.
    @Test
    public void errorsAndNonStun() throws Exception
    {
        // 401 maps to STUNUnauthorizedException and 438 to STUNStaleNonceException, each carrying
        // the response's nonce and, for 401, its realm. A code with no mapping, such as 499, gives
        // null rather than a generic exception.
        STUNException unauthorized = STUNException.createException(401, errorResponse(401));
        assertEquals("nonce-401 realm", ((STUNUnauthorizedException)unauthorized).getNonce().getValue() + " "
                + ((STUNUnauthorizedException)unauthorized).getRealm().getValue());
        assertEquals("nonce-438", ((STUNStaleNonceException)STUNException.createException(438, errorResponse(438))).getNonce().getValue());
        assertNull(STUNException.createException(499, errorResponse(499)));

        // Four datagrams that may arrive on the same port as STUN; each must give null, not an
        // exception. The last is 12 bytes, shorter than a 20-byte STUN header.
        String[] notStun = { "80000001000000000000000100000000", "80c80006000000010000000000000000000000000000000000000000",
                "16fefd0000000000000000002a", "000100002112a442b7e7a701" };
        for (String hex : notStun)
        {
            assertNull(hex, STUNMessage.parseBytes(BitAssistant.getHexBytes(hex)));
        }
    }

    /** An error response as received: built, serialised and parsed back. */
    private static STUNMessage errorResponse(int code) throws Exception
    {
        // Going through getBytes and parseBytes makes the exceptions read their attributes from a
        // parsed message, as on receipt, rather than from the objects set here.
        STUNMessage r = new STUNMessage(3, STUNMessageType.ErrorResponse, null);
        r.setErrorCode(new STUNErrorCodeAttribute(code, "error"));
        r.setNonce(new STUNNonceAttribute("nonce-" + code));
        r.setRealm(new STUNRealmAttribute("realm"));
        STUNMessage parsed = STUNMessage.parseBytes(r.getBytes());
        assertEquals(code, parsed.getErrorCode().getCode());
        return parsed;
    }

    /**
     * Flattens the message into one string so built and parsed messages compare with assertEquals.
     * The transaction id goes through Arrays.toString because arrays compare by identity, and
     * absent attributes show as null or false.
     */
    private static String describe(STUNMessage m)
    {
        return Arrays.asList(m.getMessageType(), Arrays.toString(m.getTransactionId()), text(m.getUsername()), text(m.getRealm()),
                text(m.getNonce()), m.getPriority() == null ? null : m.getPriority().getPriority(), m.getIceControlling() != null,
                m.getUseCandidate() != null, m.getRequestedTransport() != null, m.getEvenPort() != null,
                m.getLifetime() == null ? null : m.getLifetime().getLifetime(),
                m.getXorPeerAddress() == null ? null : m.getXorPeerAddress().getIPAddress() + ":" + m.getXorPeerAddress().getPort(),
                m.getData() == null ? null : new String(m.getData().getData()), m.getMessageIntegrity() != null, m.getFingerprint() != null).toString();
    }

    private static String text(STUNTextAttribute a)
    {
        // Null-safe value of a text attribute, so an absent username, realm or nonce appears as
        // null in describe.
        return a == null ? null : a.getValue();
    }
}
