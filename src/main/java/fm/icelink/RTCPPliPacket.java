/*
 * Builds and parses a picture loss indication whose body is two SSRCs: the sender of the feedback
 * and the media source it refers to. The media source is fixed at construction and the sender is
 * set afterward; parseBody reads both in that order.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * RTCP picture loss indication (RFC 4585: payload-specific feedback, PT 206, FMT 1).
 */
class RTCPPliPacket extends RTCPPacket
{
    private long _packetSenderSynchronizationSource;
    private long _mediaSourceSynchronizationSource;

    public RTCPPliPacket(long mediaSourceSynchronizationSource)
    {
        _mediaSourceSynchronizationSource = mediaSourceSynchronizationSource;
    }

    public long getPacketSenderSynchronizationSource()
    {
        return _packetSenderSynchronizationSource;
    }

    public void setPacketSenderSynchronizationSource(long value)
    {
        _packetSenderSynchronizationSource = value;
    }

    public long getMediaSourceSynchronizationSource()
    {
        return _mediaSourceSynchronizationSource;
    }

    @Override
    public byte[] getBytes()
    {
        ByteBuffer body = ByteBuffer.allocate(8);
        // Each SSRC is written as its low 32 bits, and parsing masks it back to an unsigned long.
        body.putInt((int)_packetSenderSynchronizationSource);
        body.putInt((int)_mediaSourceSynchronizationSource);
        return getPacketBytes(1, 206, body.array());
    }

    static RTCPPliPacket parseBody(ByteBuffer body)
    {
        long sender = body.getInt() & 0xFFFFFFFFL;
        RTCPPliPacket packet = new RTCPPliPacket(body.getInt() & 0xFFFFFFFFL);
        packet.setPacketSenderSynchronizationSource(sender);
        return packet;
    }
}
