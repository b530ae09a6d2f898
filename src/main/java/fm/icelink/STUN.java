/*
 * Derives MESSAGE-INTEGRITY keys. A short-term key is the UTF-8 bytes of the password, and a
 * long-term key is a digest over the username, realm and password.
 */
package fm.icelink;

import fm.StringExtensions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keys for STUN MESSAGE-INTEGRITY (RFC 5389 §15.4). SASLprep is not applied.
 */
class STUN {
    static byte[] createShortTermKey(String password) {
        return password.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] createLongTermKey(String username, String realm, String password) {
        try {
            // MD5 over "user:realm:pass" in UTF-8 always yields 16 bytes. Every Java platform must
            // provide MD5, so the catch is not expected to run.
            return MessageDigest.getInstance("MD5").digest(StringExtensions.format("{0}:{1}:{2}", username, realm, password).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
