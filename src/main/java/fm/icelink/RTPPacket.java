/*
 * Converts an RTP packet to and from bytes. getBytes always writes version 2 with no padding,
 * extension or CSRCs, so the header is 12 bytes. parseBytes finds the payload through
 * getHeaderLength and the padding count, then reads the marker, payload type, sequence number,
 * timestamp and SSRC as unsigned values.
 */
package fm.icelink;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An RTP packet (RFC 3550). Written with the fixed 12-byte header; parsing skips CSRCs, a header
 * extension and padding.
 */
class RTPPacket
{
    private byte[] _payload;
    private byte _payloadType;
    private boolean _marker;
    private int _sequenceNumber = -1;
    private long _timestamp;
    private long _synchronizationSource;

    public RTPPacket(byte[] payload)
    {
        _payload = payload;
    }

    public byte[] getPayload()
    {
        return _payload;
    }

    public void setPayload(byte[] value)
    {
        _payload = value;
    }

    public byte getPayloadType()
    {
        return _payloadType;
    }

    public void setPayloadType(byte value)
    {
        _payloadType = value;
    }

    public boolean getMarker()
    {
        return _marker;
    }

    public void setMarker(boolean value)
    {
        _marker = value;
    }

    /** -1 means unset; sendRTP then numbers the packet. */
    public int getSequenceNumber()
    {
        return _sequenceNumber;
    }

    public void setSequenceNumber(int value)
    {
        _sequenceNumber = value;
    }

    public long getTimestamp()
    {
        return _timestamp;
    }

    public void setTimestamp(long value)
    {
        _timestamp = value;
    }

    /** 0 means unset; sendRTP then uses the component's SSRC. */
    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value)
    {
        _synchronizationSource = value;
    }

    public byte[] getBytes()
    {
        ByteBuffer buffer = ByteBuffer.allocate(12 + _payload.length);
        buffer.put((byte)0x80);
        // The marker is the top bit of the second byte and the payload type the low 7 bits: a
        // marker with type 96 gives 0xE0.
        buffer.put((byte)((_marker ? 0x80 : 0) | (_payloadType & 0x7F)));
        // The cast keeps the low 16 bits, so -1 is written as 0xFFFF.
        buffer.putShort((short)_sequenceNumber);
        buffer.putInt((int)_timestamp);
        buffer.putInt((int)_synchronizationSource);
        buffer.put(_payload);
        return buffer.array();
    }

    /** Length of the header including CSRCs and a header extension. */
    static int getHeaderLength(byte[] bytes)
    {
        // The low 4 bits are the CSRC count, at 4 bytes each: two CSRCs make 20.
        int length = 12 + 4 * (bytes[0] & 0x0F);
        if ((bytes[0] & 0x10) != 0)
        {
            // The extension header holds a 16-bit word count after 2 profile bytes, so a count of
            // 1 adds 4 + 4 = 8 bytes.
            length += 4 + 4 * (((bytes[length + 2] & 0xFF) << 8) | (bytes[length + 3] & 0xFF));
        }
        return length;
    }

    public static RTPPacket parseBytes(byte[] bytes)
    {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // With the padding bit set, the last byte says how many trailing bytes to drop from the
        // payload.
        int end = bytes.length - ((bytes[0] & 0x20) != 0 ? bytes[bytes.length - 1] & 0xFF : 0);
        RTPPacket packet = new RTPPacket(Arrays.copyOfRange(bytes, getHeaderLength(bytes), end));
        packet.setMarker((bytes[1] & 0x80) != 0);
        packet.setPayloadType((byte)(bytes[1] & 0x7F));
        packet.setSequenceNumber(buffer.getShort(2) & 0xFFFF);
        packet.setTimestamp(buffer.getInt(4) & 0xFFFFFFFFL);
        packet.setSynchronizationSource(buffer.getInt(8) & 0xFFFFFFFFL);
        return packet;
    }
}
