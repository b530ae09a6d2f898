/*
 * Holds an SDES crypto attribute. The tag and suite come from the constructor, and the key and
 * salt come from setKeySalt, which returns this so that parse can chain it. getValue joins the key
 * and then the salt and Base64-encodes them after "inline:".
 */
package fm.icelink;

import java.util.Base64;

/**
 * "crypto:tag suite inline:base64(key || salt)" (SDES).
 */
class SDPCryptoAttribute extends SDPAttribute {
    private int _tag;
    private String _cryptoSuite;
    private byte[] _key;
    private byte[] _salt;

    public SDPCryptoAttribute(int tag, String cryptoSuite) {
        super("crypto");
        _tag = tag;
        _cryptoSuite = cryptoSuite;
    }

    public SDPCryptoAttribute setKeySalt(byte[] key, byte[] salt) {
        _key = key;
        _salt = salt;
        return this;
    }

    protected String getValue() {
        // setKeySalt must have run before this, since both arrays are read here, and the arrays
        // are stored and returned as given, without copying.
        byte[] keySalt = new byte[_key.length + _salt.length];
        System.arraycopy(_key, 0, keySalt, 0, _key.length);
        System.arraycopy(_salt, 0, keySalt, _key.length, _salt.length);
        return _tag + " " + _cryptoSuite + " inline:" + Base64.getEncoder().encodeToString(keySalt);
    }

    public int getTag() {
        return _tag;
    }

    public void setTag(int value) {
        _tag = value;
    }

    public String getCryptoSuite() {
        return _cryptoSuite;
    }

    public byte[] getKey() {
        return _key;
    }

    public byte[] getSalt() {
        return _salt;
    }
}
