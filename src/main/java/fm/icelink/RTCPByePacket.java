/*
 * Writes and reads an RTCP BYE packet. The number of SSRCs goes into the header's count field, and
 * an optional UTF-8 reason follows as a length byte and text padded to a word. parseBody gets the
 * count and the body from RTCPPacket.parseBytes.
 */
package fm.icelink;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * RTCP BYE (PT 203): the SSRCs leaving and an optional reason.
 */
class RTCPByePacket extends RTCPPacket
{
    private long[] _synchronizationSources;
    private String _reasonForLeaving;

    public RTCPByePacket(long[] synchronizationSources)
    {
        _synchronizationSources = synchronizationSources;
    }

    public String getReasonForLeaving()
    {
        return _reasonForLeaving;
    }

    public void setReasonForLeaving(String value)
    {
        _reasonForLeaving = value;
    }

    @Override
    public byte[] getBytes()
    {
        byte[] reason = _reasonForLeaving == null ? null : _reasonForLeaving.getBytes(StandardCharsets.UTF_8);
        // Each SSRC takes one word, and the reason needs its length byte plus the text, rounded up
        // to whole words: a 5-byte reason needs 6 bytes, so (5+4)/4*4 = 8.
        int length = 4 * _synchronizationSources.length + (reason == null ? 0 : (reason.length + 4) / 4 * 4);
        ByteBuffer body = ByteBuffer.allocate(length);
        for (long ssrc : _synchronizationSources)
        {
            body.putInt((int)ssrc);
        }
        if (reason != null)
        {
            body.put((byte)reason.length);
            body.put(reason);
        }
        return getPacketBytes(_synchronizationSources.length, 203, body.array());
    }

    static RTCPByePacket parseBody(int count, ByteBuffer body)
    {
        // Never reads more SSRCs than the body holds, even if the count claims more.
        long[] ssrcs = new long[Math.min(count, body.remaining() / 4)];
        for (int i = 0; i < ssrcs.length; i++)
        {
            ssrcs[i] = body.getInt() & 0xFFFFFFFFL;
        }
        RTCPByePacket packet = new RTCPByePacket(ssrcs);
        if (body.hasRemaining())
        {
            // The reason length is clamped to the bytes left, so a short body yields a shorter
            // reason.
            byte[] reason = new byte[Math.min(body.get() & 0xFF, body.remaining())];
            body.get(reason);
            packet.setReasonForLeaving(new String(reason, StandardCharsets.UTF_8));
        }
        return packet;
    }
}
