/*
 * Maps between SDES suite names and EncryptionMode values through two parallel arrays, searched
 * linearly in either direction. The four getters return fixed entries of the name array, so
 * reordering that array changes what they return.
 */
package fm.icelink;

/**
 * The four SDES crypto suite names and the encryption modes they stand for.
 */
class SDPCryptoSuite {
    private static final String[] _suites = { "AES_CM_128_HMAC_SHA1_80", "AES_CM_128_HMAC_SHA1_32", "NULL_HMAC_SHA1_80", "NULL_HMAC_SHA1_32" };
    /**
     * Must stay index-aligned with _suites, because entry i of each array forms one pair: index 1
     * pairs AES_CM_128_HMAC_SHA1_32 with Aes128Weak.
     */
    private static final EncryptionMode[] _modes = { EncryptionMode.Default, EncryptionMode.Aes128Weak, EncryptionMode.NullStrong, EncryptionMode.NullWeak };

    public static String getAESCM128HMACSHA180() {
        return _suites[0];
    }

    public static String getAESCM128HMACSHA132() {
        return _suites[1];
    }

    public static String getNULLHMACSHA180() {
        return _suites[2];
    }

    public static String getNULLHMACSHA132() {
        return _suites[3];
    }

    /** Null for EncryptionMode.Null, which has no suite. */
    public static String getCryptoSuite(EncryptionMode encryptionMode) {
        for (int i = 0; i < _modes.length; i++) {
            if (_modes[i] == encryptionMode) {
                return _suites[i];
            }
        }
        return null;
    }

    /** Null for a suite that is not one of the four. */
    public static EncryptionMode getEncryptionMode(String cryptoSuite) {
        for (int i = 0; i < _suites.length; i++) {
            // equals is called on the constant, so a null cryptoSuite matches nothing and the
            // method returns null.
            if (_suites[i].equals(cryptoSuite)) {
                return _modes[i];
            }
        }
        return null;
    }
}
