/*
 * Gives every STUN attribute a default empty value. Subclasses override it with their own
 * encoding, and attributes with no payload inherit it.
 */
package fm.icelink;

/**
 * Base of the STUN attributes; the message keys each one by its attribute type.
 */
abstract class STUNAttribute {
    /**
     * The value to write (padding is added by the message). Empty by default; null leaves the
     * attribute out. MESSAGE-INTEGRITY and FINGERPRINT are computed by STUNMessage.getBytes.
     */
    byte[] getValueBytes() throws Exception {
        return new byte[0];
    }
}
