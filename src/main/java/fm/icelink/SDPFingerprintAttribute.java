package fm.icelink;

/**
 * "fingerprint:hash-function fingerprint" (the fingerprint as given).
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
        return _hashFunction + " " + _fingerprint;
    }

    public String getHashFunction() {
        return _hashFunction;
    }

    public String getFingerprint() {
        return _fingerprint;
    }
}
