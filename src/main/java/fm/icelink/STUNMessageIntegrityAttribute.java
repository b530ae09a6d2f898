/*
 * MESSAGE-INTEGRITY attribute in two modes: built with a key, it signs bytes that
 * STUNMessage.getBytes frames; parsed, it holds the received HMAC and the bytes it covered, and
 * isValid recomputes the HMAC with the caller's key to compare.
 */
package fm.icelink;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * MESSAGE-INTEGRITY (0x0008): HMAC-SHA1 over the message before it. Built with the key to sign an
 * outgoing message; a parsed one keeps the received HMAC and the received bytes it covers.
 */
class STUNMessageIntegrityAttribute extends STUNAttribute {
    private byte[] _key;
    private byte[] _hmac;
    private byte[] _signedBytes;

    STUNMessageIntegrityAttribute(byte[] key) {
        _key = key;
    }

    STUNMessageIntegrityAttribute(byte[] hmac, byte[] signedBytes) {
        _hmac = hmac;
        _signedBytes = signedBytes;
    }

    /**
     * True when the received HMAC matches the one computed with key over the received bytes.
     */
    public boolean isValid(byte[] key) {
        // An attribute built with a key has no received bytes, so it always reports false.
        return _signedBytes != null && MessageDigest.isEqual(hmac(key, _signedBytes), _hmac);
    }

    byte[] sign(byte[] data) {
        return hmac(_key, data);
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures are rethrown unchecked, so sign and isValid declare no
            // exceptions.
            throw new IllegalStateException(e);
        }
    }
}
