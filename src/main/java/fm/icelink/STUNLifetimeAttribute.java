/*
 * Holds a lifetime in seconds and writes it as a four-byte big-endian integer, and getLifetime
 * returns the value given at construction.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * LIFETIME (0x000D): seconds until a TURN allocation expires (0 releases it on refresh).
 */
class STUNLifetimeAttribute extends STUNAttribute {
    private int _lifetime;

    STUNLifetimeAttribute(int seconds) {
        _lifetime = seconds;
    }

    public int getLifetime() {
        return _lifetime;
    }

    byte[] getValueBytes() {
        return ByteBuffer.allocate(4).putInt(_lifetime).array();
    }
}
