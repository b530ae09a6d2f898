/*
 * Subclasses build their bytes through getPacketBytes. parseBytes walks a compound packet header
 * by header, passes sender report, BYE and picture-loss bodies to each class's parseBody, and
 * copies any other packet whole, so getBytes returns it unchanged.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An RTCP packet (RFC 3550). Subclasses write their own header and body; a packet of any other
 * type is kept as the bytes it was parsed from. Also reads and writes compound packets.
 */
class RTCPPacket
{
    private byte[] _bytes;

    RTCPPacket()
    {
    }

    private RTCPPacket(byte[] bytes)
    {
        _bytes = bytes;
    }

    public byte[] getBytes()
    {
        return _bytes;
    }

    /** Header (V=2, count or FMT, PT, length in words minus one) followed by a word-aligned body. */
    static byte[] getPacketBytes(int count, int packetType, byte[] body)
    {
        ByteBuffer buffer = ByteBuffer.allocate(4 + body.length);
        // 0x80 is version 2 with no padding; the count or FMT fills the low 5 bits.
        buffer.put((byte)(0x80 | count));
        buffer.put((byte)packetType);
        // The body is a whole number of words, so its word count equals the header's total words
        // minus one: a 24-byte body gives 6.
        buffer.putShort((short)(body.length / 4));
        buffer.put(body);
        return buffer.array();
    }

    /** The compound packet. */
    public static byte[] getBytes(RTCPPacket[] packets)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (RTCPPacket packet : packets)
        {
            stream.writeBytes(packet.getBytes());
        }
        return stream.toByteArray();
    }

    /** Parses a compound packet, stopping at the first packet that is not valid RTCP. */
    public static RTCPPacket[] parseBytes(byte[] bytes)
    {
        ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
        int offset = 0;
        while (bytes.length - offset >= 4 && (bytes[offset] & 0xC0) == 0x80)
        {
            int count = bytes[offset] & 0x1F;
            int packetType = bytes[offset + 1] & 0xFF;
            // Body length in bytes: a length field of 6 means 24 bytes after the header.
            int length = 4 * (((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF));
            // A packet that runs past the end stops parsing, and the packets before it are kept.
            if (offset + 4 + length > bytes.length)
            {
                break;
            }

            ByteBuffer body = ByteBuffer.wrap(bytes, offset + 4, length);
            // A sender report needs its 24-byte sender info and a PLI needs two SSRCs; shorter
            // ones fall through to the raw copy.
            if (packetType == 200 && length >= 24)
            {
                packets.add(RTCPSrPacket.parseBody(body));
            } else if (packetType == 203)
            {
                packets.add(RTCPByePacket.parseBody(count, body));
            } else if (packetType == 206 && count == 1 && length >= 8)
            {
                packets.add(RTCPPliPacket.parseBody(body));
            } else
            {
                packets.add(new RTCPPacket(Arrays.copyOfRange(bytes, offset, offset + 4 + length)));
            }
            offset += 4 + length;
        }
        return packets.toArray(new RTCPPacket[0]);
    }
}
