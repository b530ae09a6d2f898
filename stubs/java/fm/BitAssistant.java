// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;

public class BitAssistant {
    public static byte[] getHexBytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    public static byte[] subArray(byte[] a, int offset, int count) {
        return Arrays.copyOfRange(a, offset, offset + count);
    }

    /** Big-endian 64-bit value at offset. */
    public static long toLongNetwork(byte[] a, int offset) {
        return ByteBuffer.wrap(a, offset, 8).getLong();
    }
}
