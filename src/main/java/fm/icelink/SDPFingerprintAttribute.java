/*
 * Holds a fingerprint attribute's hash function name and fingerprint text, and changes the
 * fingerprint's format only when writing it.
 */
package fm.icelink;

/**
 * "fingerprint:hash-function fingerprint"; the text form writes the fingerprint as upper-case hex
 * pairs separated by colons (RFC 8122), while getFingerprint keeps it as given.
 */
class SDPFingerprintAttribute extends SDPAttribute {
    private String _hashFunction;
    private String _fingerprint;

    public SDPFingerprintAttribute(String hashFunction, String fingerprint) {
        super("fingerprint");
        _hashFunction = hashFunction;
        _fingerprint = fingerprint;
    }

    protected String getValue() {
        // Strips any existing colons and upper-cases the text, then the regex adds a colon after
        // every pair except the last, so "ab:cd:ef" becomes "AB:CD:EF".
        return _hashFunction + " " + _fingerprint.replace(":", "").toUpperCase().replaceAll("(..)(?!$)", "$1:");
    }

    public String getHashFunction() {
        return _hashFunction;
    }

    public String getFingerprint() {
        return _fingerprint;
    }
}
