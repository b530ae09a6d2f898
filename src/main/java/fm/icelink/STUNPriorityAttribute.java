/*
 * PRIORITY attribute: an unsigned 32-bit value held in a long and written back as its low 32 bits.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * PRIORITY (0x0024): the priority a peer reflexive candidate learned from this check would get.
 */
class STUNPriorityAttribute extends STUNAttribute {
    private long _priority;

    STUNPriorityAttribute(long priority) {
        _priority = priority;
    }

    public long getPriority() {
        return _priority;
    }

    byte[] getValueBytes() {
        // The int cast keeps the low 32 bits, so 4294967295 writes as FF FF FF FF.
        return ByteBuffer.allocate(4).putInt((int)_priority).array();
    }
}
