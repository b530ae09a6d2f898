/*
 * Holds the ICE username fragment of an ice-ufrag attribute and generates random ice-char strings.
 * The same generator serves both ufrags and passwords.
 */
package fm.icelink;

import java.security.SecureRandom;

/**
 * "ice-ufrag:ufrag".
 */
class SDPIceUfragAttribute extends SDPAttribute {
    /**
     * Holds 64 characters, so each pick below is uniform over the whole set.
     */
    private static final String _iceChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * A single static source, shared with password generation through generateIceChars.
     */
    private static final SecureRandom _random = new SecureRandom();
    private String _ufrag;

    public SDPIceUfragAttribute(String ufrag) {
        super("ice-ufrag");
        _ufrag = ufrag;
    }

    protected String getValue() {
        return _ufrag;
    }

    public String getUfrag() {
        return _ufrag;
    }

    public static String generateUfrag() {
        return generateIceChars(8);
    }

    /** count random ice-chars (RFC 5245: ALPHA / DIGIT / "+" / "/"). */
    static String generateIceChars(int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            // nextInt(64) returns 0 to 63, one of the indexes of _iceChars, so each character
            // carries 6 random bits and an 8-character ufrag carries 48.
            sb.append(_iceChars.charAt(_random.nextInt(_iceChars.length())));
        }
        return sb.toString();
    }
}
