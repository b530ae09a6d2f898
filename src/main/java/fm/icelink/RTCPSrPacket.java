/*
 * Converts between a sender report body and its fields, turning a Java Date into a 64-bit NTP
 * timestamp and back. getBytes writes a 24-byte body with count 0, and parseBody reads only those
 * first 24 bytes.
 */
package fm.icelink;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * RTCP sender report (PT 200) without report blocks.
 */
class RTCPSrPacket extends RTCPPacket
{
    // Seconds from 1900-01-01 (NTP epoch) to 1970-01-01.
    private static final long NTP_OFFSET = 2208988800L;

    private long _synchronizationSource;
    private Date _ntpTime;
    private long _rtpTimestamp;
    private long _packetCount;
    private long _octetCount;

    public RTCPSrPacket(long synchronizationSource, Date ntpTime, long rtpTimestamp, long packetCount, long octetCount)
    {
        _synchronizationSource = synchronizationSource;
        _ntpTime = ntpTime;
        _rtpTimestamp = rtpTimestamp;
        _packetCount = packetCount;
        _octetCount = octetCount;
    }

    @Override
    public byte[] getBytes()
    {
        long ms = _ntpTime.getTime();
        ByteBuffer body = ByteBuffer.allocate(24);
        body.putInt((int)_synchronizationSource);
        // floorDiv keeps dates before 1970 in the right second.
        body.putInt((int)(Math.floorDiv(ms, 1000) + NTP_OFFSET));
        // The fraction is the millisecond part scaled to 2^32: 500 ms gives (500 << 32) / 1000 =
        // 0x80000000.
        body.putInt((int)((Math.floorMod(ms, 1000L) << 32) / 1000));
        body.putInt((int)_rtpTimestamp);
        body.putInt((int)_packetCount);
        body.putInt((int)_octetCount);
        return getPacketBytes(0, 200, body.array());
    }

    static RTCPSrPacket parseBody(ByteBuffer body)
    {
        long ssrc = body.getInt() & 0xFFFFFFFFL;
        long seconds = body.getInt() & 0xFFFFFFFFL;
        long fraction = body.getInt() & 0xFFFFFFFFL;
        // Reverses that scaling and rounds to the nearest millisecond by adding half of 2^32
        // before the shift, so 0x80000000 gives 500.
        Date ntpTime = new Date((seconds - NTP_OFFSET) * 1000 + ((fraction * 1000 + 0x80000000L) >>> 32));
        return new RTCPSrPacket(ssrc, ntpTime, body.getInt() & 0xFFFFFFFFL, body.getInt() & 0xFFFFFFFFL, body.getInt() & 0xFFFFFFFFL);
    }
}
