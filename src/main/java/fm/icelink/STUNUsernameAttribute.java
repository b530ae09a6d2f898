/*
 * USERNAME text attribute, written as UTF-8 and left out when empty.
 */
package fm.icelink;

/**
 * USERNAME (0x0006).
 */
class STUNUsernameAttribute extends STUNTextAttribute {
    STUNUsernameAttribute(String value) {
        super(value);
    }
}
