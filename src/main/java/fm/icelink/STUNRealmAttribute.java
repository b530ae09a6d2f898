/*
 * REALM text attribute, written as UTF-8 and left out when empty.
 */
package fm.icelink;

/**
 * REALM (0x0014).
 */
class STUNRealmAttribute extends STUNTextAttribute {
    STUNRealmAttribute(String value) {
        super(value);
    }
}
