/*
 * NONCE text attribute, written as UTF-8 and left out when empty.
 */
package fm.icelink;

/**
 * NONCE (0x0015).
 */
class STUNNonceAttribute extends STUNTextAttribute {
    STUNNonceAttribute(String value) {
        super(value);
    }
}
