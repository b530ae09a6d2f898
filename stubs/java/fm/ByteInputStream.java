// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.io.ByteArrayInputStream;

public class ByteInputStream extends ByteArrayInputStream {
    public ByteInputStream(byte[] data) {
        super(data);
    }
}
