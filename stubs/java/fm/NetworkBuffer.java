// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class NetworkBuffer {
    public static byte[] read(int count, ByteInputStream in) {
        byte[] buffer = new byte[count];
        in.read(buffer, 0, count);
        return buffer;
    }
}
