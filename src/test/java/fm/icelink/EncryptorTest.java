/*
 * Checks the SRTP/SRTCP encryptor against known keystream and key-derivation vectors. It then
 * sends RTP and compound RTCP between two Encryptor instances whose local and remote key/salt
 * pairs are swapped, and checks that altered or foreign packets are refused. Every EncryptionMode
 * is looped over, so a new mode is tested automatically but also needs an entry in the per-mode
 * tag table.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import org.junit.Test;

public class EncryptorTest
{
    /**
     * There are two master key/salt pairs, each a 16-byte key and a 14-byte salt. Each test
     * agent's local pair is its peer's remote pair.
     */
    private static final byte[] K1 = new byte[16], S1 = new byte[14], K2 = hex("E1F97A0D3E018BE0D64FA32C06DE4139"), S2 = hex("0EC675AD498AFEEBB6960B3AABE6");

    private static byte[] hex(String s)
    {
        // Reads two hex digits per byte, so an odd trailing digit is ignored. Values above 7F wrap
        // when cast: "E1" parses to 225 and is stored as -31.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static RTPPacket rtp(int seq)
    {
        RTPPacket p = new RTPPacket(("payload " + seq).getBytes());
        p.setSequenceNumber(seq);
        // Timestamps sit near the top of the 32-bit range, so seq 65535 gives 0xF000FFFF. The
        // marker is set only for even sequence numbers.
        p.setTimestamp(0xF0000000L + seq);
        p.setSynchronizationSource(0xDEADBEEFL);
        p.setPayloadType((byte)111);
        p.setMarker(seq % 2 == 0);
        return p;
    }

    // RFC 3711 B.2 AES-CM keystream and B.3 session key derivation.
    @Test
    public void rfc3711Vectors() throws Exception
    {
        byte[] block = new byte[16];
        // Running the cipher over a zeroed block leaves the bare keystream in place, which is what
        // the expected value holds.
        Encryptor.transform(hex("2B7E151628AED2A6ABF7158809CF4F3C"), hex("F0F1F2F3F4F5F6F7F8F9FAFBFCFD"), 0, 0, block, 0, 16);
        assertArrayEquals(hex("E03EAD0935C95E80E166B16DD92B4EB4"), block);
        // Labels 0, 1 and 2 yield the session encryption key, authentication key and salt, at 16,
        // 20 and 14 bytes.
        assertArrayEquals(hex("C61E7A93744F39EE10734AFE3FF7A087"), Encryptor.Context.derive(K2, S2, 0, 16));
        assertArrayEquals(hex("CEBE321F6FF7716B6FD4AB49AF256A156D38BAA4"), Encryptor.Context.derive(K2, S2, 1, 20));
        assertArrayEquals(hex("30CBBC08863D8C85D49DB34A9AE1"), Encryptor.Context.derive(K2, S2, 2, 14));
    }

    // SRTP/SRTCP round trip in every mode, across a sequence-number wrap with a late pre-wrap packet, with an SR + RR + BYE + PLI compound.
    @Test
    public void roundTripEveryMode() throws Exception
    {
        // Tag bytes per mode, indexed by ordinal. The wire length must equal the 12-byte RTP
        // header plus the payload plus this tag, so reordering EncryptionMode breaks the test.
        int[] tags = { 0, 10, 4, 10, 4 };
        for (EncryptionMode m : EncryptionMode.values())
        {
            Encryptor a = new Encryptor(m, K1, S1, K2, S2), b = new Encryptor(m, K2, S2, K1, S1);
            int[] seqs = { 65534, 65535, 0, 1 };
            for (Encryptor[] d : new Encryptor[][] { { a, b }, { b, a } })
            {
                RTPPacket[] ps = new RTPPacket[4];
                byte[][] wires = new byte[4][];
                for (int i = 0; i < 4; i++)
                {
                    wires[i] = d[0].encryptRTP(ps[i] = rtp(seqs[i]));
                }
                // Packet 65535 is decrypted after 0 and 1, so a late packet from before the
                // sequence wrap must still be placed correctly.
                for (int i : new int[] { 0, 2, 3, 1 })
                {
                    RTPPacket p = ps[i], q = d[1].decryptRTP(wires[i]);
                    assertEquals(m.name(), 12 + p.getPayload().length + tags[m.ordinal()], wires[i].length);
                    // Only these two modes hide the payload; in every other mode the bytes after
                    // the header must equal the plain payload.
                    boolean secret = m == EncryptionMode.Default || m == EncryptionMode.Aes128Weak;
                    assertEquals(secret, !Arrays.equals(p.getPayload(), Arrays.copyOfRange(wires[i], 12, 12 + p.getPayload().length)));
                    assertArrayEquals(m + " " + i, p.getPayload(), q.getPayload());
                    assertEquals(seqs[i], q.getSequenceNumber());
                    assertEquals(p.getTimestamp(), q.getTimestamp());
                    assertEquals(p.getSynchronizationSource(), q.getSynchronizationSource());
                    assertEquals(111, q.getPayloadType());
                    assertEquals(p.getMarker(), q.getMarker());
                }
            }
            RTCPByePacket bye = new RTCPByePacket(new long[] { 1, 0xFFFFFFFFL });
            bye.setReasonForLeaving("gone fishing");
            RTCPPliPacket pli = new RTCPPliPacket(7);
            pli.setPacketSenderSynchronizationSource(9);
            RTCPPacket rr = RTCPPacket.parseBytes(hex("80C9000100000005"))[0];
            RTCPPacket[] sent = { new RTCPSrPacket(5, new Date(1234567890123L), 42, 3, 300), rr, bye, pli };
            byte[] wire = a.encryptRTCP(sent);
            // An SRTCP packet fed to the RTP path yields null rather than a packet or an
            // exception.
            assertNull(b.decryptRTP(wire));
            RTCPPacket[] got = b.decryptRTCP(wire);
            assertEquals(4, got.length);
            for (int i = 0; i < 4; i++)
            {
                assertEquals(sent[i].getClass(), got[i].getClass());
                assertArrayEquals(m + " " + i, sent[i].getBytes(), got[i].getBytes());
            }
            assertEquals(528280977, ByteBuffer.wrap(got[0].getBytes()).getInt(12));
            assertEquals("gone fishing", ((RTCPByePacket)got[2]).getReasonForLeaving());
            assertEquals(9, ((RTCPPliPacket)got[3]).getPacketSenderSynchronizationSource());
        }
    }

    // Tampered SRTP/SRTCP and packets protected with another key are rejected in every secure mode.
    @Test
    public void rejectsTamperedAndForeignPackets() throws Exception
    {
        for (EncryptionMode m : EncryptionMode.values())
        {
            if (m == EncryptionMode.Null)
            {
                continue;
            }
            // c holds the same keys as b, so c's output is keyed with b's own local pair, which is
            // not what b expects from its peer.
            Encryptor a = new Encryptor(m, K1, S1, K2, S2), b = new Encryptor(m, K2, S2, K1, S1), c = new Encryptor(m, K2, S2, K1, S1);
            byte[] r = a.encryptRTP(rtp(1)), s = a.encryptRTCP(new RTCPPacket[] { new RTCPPliPacket(7) });
            // Flips one bit past the 12-byte RTP header and one bit in the SRTCP packet;
            // authentication must reject both.
            r[14] ^= 1;
            s[9] ^= 1;
            assertThrows(m.name(), Exception.class, () -> b.decryptRTP(r));
            assertThrows(m.name(), Exception.class, () -> b.decryptRTCP(s));
            assertThrows(m.name(), Exception.class, () -> b.decryptRTP(c.encryptRTP(rtp(2))));
            assertThrows(m.name(), Exception.class, () -> b.decryptRTCP(c.encryptRTCP(new RTCPPacket[] { new RTCPPliPacket(7) })));
        }
    }
}
