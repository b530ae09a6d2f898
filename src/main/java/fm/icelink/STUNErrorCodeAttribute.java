/*
 * Holds an error code and reason phrase and encodes them as two zero bytes, then the class, the
 * number and the UTF-8 phrase.
 */
package fm.icelink;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * ERROR-CODE (0x0009): class * 100 + number, and a reason phrase.
 */
class STUNErrorCodeAttribute extends STUNAttribute {
    private int _code;
    private String _reason;

    STUNErrorCodeAttribute(int code, String reason) {
        _code = code;
        _reason = reason;
    }

    public int getCode() {
        return _code;
    }

    public String getReason() {
        return _reason;
    }

    byte[] getValueBytes() {
        byte[] reason = _reason.getBytes(StandardCharsets.UTF_8);
        // Splits the code by hundreds, so 438 gives class 4 and number 38. The phrase follows
        // without a length field, and the message adds any padding.
        return ByteBuffer.allocate(4 + reason.length).putShort((short)0).put((byte)(_code / 100)).put((byte)(_code % 100)).put(reason).array();
    }
}
