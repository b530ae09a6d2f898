/*
 * Writes the tie-breaker as eight big-endian bytes, ByteBuffer's default order, so the full 64-bit
 * value is sent.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * ICE-CONTROLLED (0x8029) with the agent's 64-bit tie-breaker.
 */
class STUNIceControlledAttribute extends STUNAttribute {
    private long _tieBreaker;

    STUNIceControlledAttribute(long tieBreaker) {
        _tieBreaker = tieBreaker;
    }

    byte[] getValueBytes() {
        return ByteBuffer.allocate(8).putLong(_tieBreaker).array();
    }
}
