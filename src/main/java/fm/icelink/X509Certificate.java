/*
 * Keeps the DER bytes and hashes them only when asked, so each fingerprint getter digests the same
 * stored array and hex-encodes the result.
 */
package fm.icelink;

import java.security.MessageDigest;

import org.bouncycastle.util.encoders.Hex;

/**
 * A DER-encoded X.509 certificate. Fingerprints are the lower-case hex digest of the DER bytes,
 * without colons.
 */
class X509Certificate
{
    private byte[] _der;

    public X509Certificate(byte[] der)
    {
        // The caller's array is kept by reference, so changing it later changes every fingerprint.
        _der = der;
    }

    public String getSha256FingerprintString() throws Exception
    {
        return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(_der));
    }

    public String getSha1FingerprintString() throws Exception
    {
        return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(_der));
    }
}
