/*
 * Holds the ICE password of an ice-pwd attribute, and generates new passwords from the same random
 * character source that SDPIceUfragAttribute uses.
 */
package fm.icelink;

/**
 * "ice-pwd:password".
 */
class SDPIcePasswordAttribute extends SDPAttribute {
    private String _password;

    public SDPIcePasswordAttribute(String password) {
        super("ice-pwd");
        _password = password;
    }

    protected String getValue() {
        return _password;
    }

    public String getPassword() {
        return _password;
    }

    /** 24 random ice-chars (RFC 5245 asks for at least 22); the ufrag does not enter into it. */
    public static String generatePassword(String ufrag) {
        return SDPIceUfragAttribute.generateIceChars(24);
    }
}
