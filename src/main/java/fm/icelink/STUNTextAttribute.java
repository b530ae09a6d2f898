/*
 * Shared base of the string attributes: the value is kept as given and encoded to UTF-8 on each
 * getValueBytes call; null or empty returns null, which STUNMessage.getBytes treats as leaving the
 * attribute out.
 */
package fm.icelink;

import fm.StringExtensions;

import java.nio.charset.StandardCharsets;

/**
 * Base of the UTF-8 text attributes (USERNAME, REALM, NONCE). A null or empty value is not written.
 */
abstract class STUNTextAttribute extends STUNAttribute {
    private String _value;

    STUNTextAttribute(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }

    byte[] getValueBytes() {
        return StringExtensions.isNullOrEmpty(_value) ? null : _value.getBytes(StandardCharsets.UTF_8);
    }
}
