/*
 * Encodes the agent's tie-breaker as an 8-byte big-endian value, ByteBuffer's default order,
 * keeping all 64 bits.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * ICE-CONTROLLING (0x802A) with the agent's 64-bit tie-breaker.
 */
class STUNIceControllingAttribute extends STUNAttribute {
    private long _tieBreaker;

    STUNIceControllingAttribute(long tieBreaker) {
        _tieBreaker = tieBreaker;
    }

    byte[] getValueBytes() {
        return ByteBuffer.allocate(8).putLong(_tieBreaker).array();
    }
}
