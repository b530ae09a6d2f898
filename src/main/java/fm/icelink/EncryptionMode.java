/*
 * Names the SRTP protection levels that Encryptor maps to a cipher and tag length.
 */
package fm.icelink;

enum EncryptionMode {
    Null, Default, Aes128Weak, NullStrong, NullWeak
}
